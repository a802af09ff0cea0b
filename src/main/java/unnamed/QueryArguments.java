/*
 * Holds query parameters as parallel name and value arrays, built from a Hashtable, from arrays or
 * from another instance. toString renders "&name=value" pairs with URL-encoded values, while
 * getPair and copyInto give the values raw. merge appends another instance's pairs to this one in
 * place.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import app.WidgetOptions;

public final class QueryArguments
{
    private String[] names;
    private String[] values;
    
    /**
     * Keys must be Strings and each value is stored through toString; the order follows the
     * Hashtable's enumeration.
     */
    public QueryArguments(Hashtable args)
    {
        names= new String[args.size()];
        values=new String[args.size()];
        Enumeration keys = args.keys();
        String k;
        int i=0;
        while (keys.hasMoreElements())
        {
            k=(String)keys.nextElement();
            names[i]=k;
            values[i++]=args.get(k).toString();
        }
    }

    public QueryArguments(String[] names, String[] values)
    {
        // Null arrays count as empty, and both arrays are copied, so later changes by the caller
        // do not reach this instance.
        if (names==null) names=new String[0];
        if (values==null) values=new String[0];
        if (names.length!=values.length) throw new IllegalArgumentException("URLArguments");
        
        this.names=new String[names.length];
        this.values=new String[values.length];
        
        System.arraycopy(names,0,this.names,0,names.length);
        System.arraycopy(values,0,this.values,0,values.length);
    }
    
    public QueryArguments(QueryArguments args)
    {
        this(args.names,args.values);
    }
    
    public String toString()
    {
        StringBuffer str=new StringBuffer();
        synchronized(this)
        {
			// Walks from the last pair down, so pairs come out in reverse order, and each one,
			// including the first, gets a leading '&'.
			for (int i=names.length-1;i>=0;--i)
			{
				str.append('&').append(names[i]).append('=').append(WidgetOptions.urlEncode(values[i]));
			}
        }
        return str.toString();
    }
	public String getPair(int i)
	{
		synchronized(this)
		{
			return new StringBuffer().append(names[i]).append('=').append(values[i]).toString();
		}
	}
    /**
     * Replaces both arrays; for example, 2 pairs merged with 1 gives 3, with the other instance's
     * pair last.
     */
    public QueryArguments merge(QueryArguments other)
    {
      synchronized(this)
      {
		int neu=names.length+other.names.length;
		String[] nn=new String[neu],vv=new String[neu];

		System.arraycopy(names,0,nn,0,names.length);
		System.arraycopy(other.names,0,nn,names.length,other.names.length);
		System.arraycopy(values,0,vv,0,values.length);
		System.arraycopy(other.values,0,vv,values.length,other.values.length);
		this.values=vv; this.names=nn;
      }
      return this;
    }

    /**
     * Equal only when both hold the same pairs at the same positions; any other object falls back
     * to Object.equals.
     */
    public boolean equals(Object o)
    {
        if (o instanceof QueryArguments)
        {
            QueryArguments other = ((QueryArguments) o);
            if (other.names.length != names.length) return false;
            int i=names.length-1;
            while (i>=0)
            {
                if (!other.names[i].equals(names[i])) return false;
                if (!other.values[i].equals(values[i])) return false;
                --i;
            }
            return true;
        }
        return super.equals(o);
    }

	public int size() { return names.length; }
	
	public void copyInto(Hashtable hash)
	{
	  synchronized (this)
	  {
		for (int i=names.length-1;i>=0;--i) hash.put(names[i],values[i]);
	  }
	}
}
