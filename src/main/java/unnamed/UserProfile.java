/*
 * Reads a full profile from a batch reply into immutable fields and formats them for display. The
 * getters turn empty values into null, join city and country, insert a nickname into the full
 * name, and build an education line from university, graduation year and faculty. Photo URLs pass
 * through Photo.normalizeUrl when the reply is read.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;
import app.Localization;

/**
 * Profile read from a batch reply: [[user], countries, cities, status].
 */
public final class UserProfile {
    private final String firstName;
    private final String lastName;
    private final String nickname;
    private final int sex;
    private final String birthDate;
    private final String city;
    private final String country;
    private final String mobilePhone;
    private final String photoUrl;
    private final String status;
    private final String photoBigUrl;
    private final boolean online;
    private final String university;
    private final String faculty;
    private final String graduation;

    public UserProfile(Vector object) {
        Hashtable user;
        Vector cities;
        Vector countries;
        Hashtable status;

        // Element 0 must be a vector whose first item is the user table, and element 3 must be a
        // table holding the status text.
        user = (Hashtable) ((Vector) object.elementAt(0)).elementAt(0);
        cities = WidgetOptions.asVector(object.elementAt(2));
        countries = WidgetOptions.asVector(object.elementAt(1));
        status = (Hashtable) object.elementAt(3);

        WidgetOptions.toInt(user.get("uid"), 0);

        firstName = (String) user.get("first_name");
        lastName = (String) user.get("last_name");
        nickname = (String) user.get("nickname");
        sex = WidgetOptions.toInt(user.get("sex"), 0);
        birthDate = (String) user.get("bdate");
        // Only the first city and country entries are used; empty or non-list values leave them null.
        city = cities != null && cities.size() > 0 ? (String) ((Hashtable) cities.elementAt(0)).get("name") : null;
        country = countries != null && countries.size() > 0 ? (String) ((Hashtable) countries.elementAt(0)).get("name") : null;
        mobilePhone = (String) user.get("mobile_phone");
        photoUrl = Photo.normalizeUrl((String) user.get("photo_medium"));
        photoBigUrl = Photo.normalizeUrl((String) user.get("photo_big"));
        this.status = (String) status.get("text");
        online = WidgetOptions.toInt(user.get("online"), 0) == 1;

        university = (String) user.get("university_name");
        faculty = (String) user.get("faculty_name");
        graduation = (String) user.get("graduation");
    }

    public final String getPhotoUrl() {
        return photoUrl;
    }

    public final String getFullName() {
        // Example: "Ivan", "Vanya" and "Petrov" give "Ivan Vanya Petrov"; without a nickname the
        // result is "Ivan Petrov".
        if (!WidgetOptions.isEmptyValue(nickname)) {
            return firstName + " " + nickname + " " + lastName;
        }

        return firstName + " " + lastName;
    }

    public final String getSexLabel() {
        // sex 0 gives null, 1 picks localized string 63, and any other value picks 62.
        if (sex == 0) {
            return null;
        }

        return Localization.getString(sex == 1 ? 63 : 62);
    }

    public final String getBirthDate() {
        return birthDate;
    }

    /**
     * Example: "Paris" and "France" give "Paris, France"; if one is missing the other stands
     * alone, and with neither the result is null.
     */
    public final String getLocation() {
        if (city == null) {
            return country;
        }

        if (country == null) {
            return city;
        }

        return city + ", " + country;
    }

    public final String getMobilePhone() {
        // isEmptyValue decides, so an empty phone returns null just as a missing one does.
        if (WidgetOptions.isEmptyValue(mobilePhone)) {
            return null;
        }

        return mobilePhone;
    }

    public final String getStatus() {
        if (WidgetOptions.isEmptyValue(status)) {
            return null;
        }

        return status;
    }

    public final String getPhotoBigUrl() {
        return photoBigUrl;
    }

    public final boolean isOnline() {
        return online;
    }

    /**
     * Example: university "MSU", graduation "2010" and faculty "Physics" give "MSU'2010, Physics";
     * a graduation of "0" and an empty faculty are left out. With neither graduation nor faculty,
     * the university name is returned as it is, possibly null.
     */
    public final String getEducation() {
        if (graduation != null || faculty != null) {
            // A missing university name counts as empty, as the reply's empty name does.
            StringBuffer buffer = new StringBuffer(university == null ? "" : university);

            if (graduation != null && !"0".equals(graduation)) {
                buffer.append('\'').append(graduation);
            }

            if (faculty != null && faculty.length() > 0) {
                buffer.append(',').append(' ').append(faculty);
            }

            return buffer.toString();
        }

        return university;
    }
}
