package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.Strings;

public class ItemListRequest extends ApiRequest2
{
	private final int requestId;

	public ItemListRequest(int apiCode,int requestId)
	{
		super(apiCode,(String)null);
		this.requestId=requestId;
	}
	public void loadRange(int from,int count)
	{
		Mystiq.getVK().requestItems(this,requestId,opcode,from,count);
	}
	public final void onResult(ApiRequest req,Object obj)
	{
		Vector vResp=Strings.asVector(obj);
		if (vResp==null) {callback.deliver(new Object[]{new Integer(0),null});return;}
		Vector vUsers=Strings.asVector(vResp.elementAt(0));
		if (vUsers==null) {callback.deliver(new Object[]{new Integer(0),null});return;}
		java.util.Hashtable hUsers=new java.util.Hashtable();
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
		count=(Integer)vec.elementAt(0);
		vec.removeElementAt(0);
		Comment[] items=Comment.toArray(vec);
		for (int i=items.length-1;i>=0;--i)
		{
			items[i].updateUser((Hashtable)hUsers.get(new Integer(items[i].getUser().getUid())));
		}
		callback.deliver(new Object[]{count,items});
	}
	public final void onDone(ApiRequest req,boolean ok)
	{
	}
}
