/*
 * Builds a URL from a base string and a QueryArguments list. The base can be extended or edited in
 * place, while the arguments are a copy made at construction and are never null.
 */
package unnamed;

import app.WidgetOptions;

public final class UrlBuilder
{
    private String url;
    private final QueryArguments arguments;


    public UrlBuilder(String url)
    {
        this(url, null);
    }
    
    public UrlBuilder(UrlBuilder other)
    {
        this(other.url, other.arguments);
    }
    public UrlBuilder(String url,QueryArguments args)
    {
        this.url = url;
        // The copy keeps later merges here from altering the caller's arguments, and a null list
        // becomes an empty one.
        this.arguments=(args==null) ? new QueryArguments(null,null) : new QueryArguments(args);
    }
    
    public String buildUrl()
    {
        StringBuffer s = new StringBuffer(url);       
        // The argument text starts with '&' and goes straight after the base; no '?' is added
        // here.
        if (arguments!=null) s.append(arguments.toString());
        return s.toString();
    }
    
    public String getUrl()
    {
        return url;
    }

    /**
     * Включая аргументы в строке запроса
     **/
    public String[] getQueryParams()
    {
		String[] ret;
		String[] st = null;
		int qpos = 0;
		// This is the same monitor QueryArguments locks, so a merge cannot change the arrays
		// between size() and getPair.
		synchronized(arguments)
		{
			// Only a '?' after position 0 counts. Pairs from the URL come first, then the argument
			// pairs, each group in reverse order, and argument values are not URL-encoded.
			if ((qpos=url.indexOf('?')) > 0) st=WidgetOptions.split(url.substring(qpos+1),'&');
			else st=new String[0];
			ret = new String[st.length+arguments.size()];
			int y=0,i=st.length-1;
			for (;i>=0;--i) ret[y++]=st[i];
			for (i=arguments.size()-1;i>=0;--i)
			{
				ret[y++]=arguments.getPair(i);
			}
		}
		return ret;
    }
    
    public QueryArguments getArguments()
    {
        return arguments;
    }

    public void replaceParam(String oldParam, String newParam)
    {
        url = WidgetOptions.replaceWithOptionalEncoding(url, oldParam, newParam, false);
    }

    public boolean startsWith(String str)
    {
        return url.startsWith(str);
    }

    public int indexOfText(String str)
    {
        return url.indexOf(str);
    }

    public UrlBuilder append(String str)
    {
        url += str;
        return this;
    }

    public UrlBuilder appendInt(int arg)
    {
        append(String.valueOf(arg));
        return this;
    }
    
    public UrlBuilder addArguments(QueryArguments args)
    {
        arguments.merge(args);
        return this;
    }
    
    public boolean equals(Object o)
    {
      if (o instanceof String) return buildUrl().equals(o);
	  else if (o instanceof UrlBuilder) return ((UrlBuilder)o).buildUrl().equals(buildUrl());
		    else return super.equals(o);
    }
}
