/*
 * Pages through the comments of one wall post and passes a total count and a Comment array to the
 * callback, with each comment joined to its author's profile.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public class WallCommentsRequest extends PagedRequest
{
	private final int postId;

	public WallCommentsRequest(int apiCode,int postId)
	{
		super(apiCode,null);
		this.postId=postId;
	}
	public void loadRange(int from,int count)
	{
		Mystiq.getVK().getWallComments(this,postId,opcode,from,count);
	}
	public final void onResult(ApiRequest req,Object obj)
	{
		Vector vResp=WidgetOptions.asVector(obj);
		// A missing response or missing profile list still calls back, with count 0 and a null
		// array.
		if (vResp==null) {callback.onResult(new Object[]{new Integer(0),null});return;}
		Vector vUsers=WidgetOptions.asVector(vResp.elementAt(0));
		if (vUsers==null) {callback.onResult(new Object[]{new Integer(0),null});return;}
		Hashtable hUsers=new Hashtable();
		{
			Hashtable h;
			for (int i=vUsers.size()-1;i>=0;--i)
			{
				h=(Hashtable)vUsers.elementAt(i);
				hUsers.put(User.parseUid(h),h);
			}
		}
		Integer count=null;
		Vector vec=(Vector)vResp.elementAt(1);
		// The first element of the comments vector is the total count, and it is removed before
		// parsing.
		count=(Integer)vec.elementAt(0);
		vec.removeElementAt(0);
		Comment[] items=Comment.toArray(vec);
		for (int i=items.length-1;i>=0;--i)
		{
			// A uid that is absent from the profiles yields null from the Hashtable, and that null
			// is passed to updateUser as is.
			items[i].updateUser((Hashtable)hUsers.get(new Integer(items[i].getUser().getUid())));
		}
		callback.onResult(new Object[]{count,items});
	}
	public final void onDone(ApiRequest req,boolean ok)
	{
	}
}
