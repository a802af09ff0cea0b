/*
 * Label item for a user that counts as equal to any CountItem whose value is a User with the same
 * uid; any other object is unequal.
 */
package unnamed;

final class UserAction extends CountItem {
    private final User user;

    UserAction(User user, ImageFrame frame, String text, int id) {
        super(frame, text, 0);
        this.user = user;
    }

    public final boolean equals(Object object) {
        if (object instanceof CountItem) {
            if ((object = ((CountItem) object).getValue()) instanceof User) {
                return User.uidOf(user) == User.uidOf((User) object);
            }

            return false;
        }

        return false;
    }
}
