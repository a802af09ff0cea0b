/*
 * Loads wall posts either by paging through the API or, for "mq_fav_news", by the ids stored under
 * "news/ids". Each post is then joined with its author's profile, and a count and a WallPost array
 * are passed to the callback.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Mystiq;
import app.WidgetOptions;

public final class NewsRequest extends PagedRequest
{
	public NewsRequest(int opcode,String method)
	{
		super(opcode,method);
	}
	public final void loadRange(int from, int count)
	{
		// "mq_fav_news" means the news are requested by the locally stored id list
		if (apiMethod=="mq_fav_news")
		{
			final byte[] payload=Storage.read("news/ids");
			// With no stored id list, no request is sent and the callback is not called.
			if (payload!=null)
				Mystiq.getVK().getWallPostById(this,WidgetOptions.decodeUtf8OrCp1251(payload,false));
		}
		else
		{
			Mystiq.getVK().getWallPosts(this,opcode,from,count,param);
		}
	}

	public final void onResult(ApiRequest req,Object obj)
	{
		// Element 0 of the response holds the user profiles and element 1 holds the posts.
		Vector vResp=WidgetOptions.asVector(obj);
		if (vResp==null) return;
		Vector vec;
		Vector vUsers=WidgetOptions.asVector(vResp.elementAt(0));
		if (vUsers==null) vUsers=new Vector();
		{
			Hashtable h,hUsers=new Hashtable();
			for (int i=vUsers.size()-1;i>=0;--i)
			{
				h=(Hashtable)vUsers.elementAt(i);
				hUsers.put(User.parseUid(h),h);
			}

			if (null==(vec=WidgetOptions.asVector(vResp.elementAt(1))))
			{
				callback.onResult(new Object[]{new Integer(0),new WallPost[0]});
				return;
			}

			Vector idx=null;
			boolean hist=apiMethod=="mq_fav_news";
			Integer count;
			if (hist)
			{
				// The stored ids are collected so that fetched ones can be crossed off below; the
				// count is the number of posts returned.
				String[] arr=WidgetOptions.split(WidgetOptions.decodeUtf8OrCp1251(Storage.read("news/ids"),false),',');
				idx=new Vector(arr.length);
				for (int i=arr.length-1;i>=0;--i)
					idx.addElement(arr[i]);
				count=new Integer(vec.size());
			}
			else
			{
				// In paged mode, the first element of the posts vector is the total count, and it
				// is removed before parsing.
				count=(Integer)vec.elementAt(0);
				vec.removeElementAt(0);
			}
			WallPost[] posts=WallPost.fromVector(vec);
			String key,id;
			for (int i=posts.length-1;i>=0;--i)
			{
				Hashtable user=(Hashtable)hUsers.get(new Integer(posts[i].getAuthor().getUid()));
				if (user==null)
				{
					user=new Hashtable();
					// A post whose author is missing from the profiles gets a profile whose
					// first_name is the method name.
					user.put("first_name",apiMethod);
				}
				posts[i].updateFrom(user);
				if (hist)
				{
					id=posts[i].getFullId(); key="news/"+id;
					// Merges the saved state for this post and writes the result back under
					// "news/" plus its full id.
					posts[i].restoreState(Storage.read(key));
					Storage.write(key,posts[i].saveState());
					idx.removeElement(id);
				}
			}
			if (hist)
			{
				// Reverses the posts in place; for 5 posts, index 0 swaps with 4 and 1 swaps with
				// 3.
				for (int i=0,j=posts.length-1;i<j;++i,--j)
				{
					Object t=posts[i];
					posts[i]=posts[j];
					posts[j]=(WallPost)t;
				}
				// Stored ids that were not returned are passed to Poster.markNewsRead.
				for (int i=idx.size()-1;i>=0;--i)
					Poster.markNewsRead((String)idx.elementAt(i));
			}
			callback.onResult(new Object[]{count,posts});
		}
	}
	public final void onDone(ApiRequest req,boolean ok)
	{
	}
}
