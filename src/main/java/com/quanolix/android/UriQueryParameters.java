/*
 * A string-to-string map that parses a raw URI query into decoded pairs and serialises itself back
 * into an encoded query. Output order follows HashMap iteration, not insertion order.
 */
package com.quanolix.android;

import android.net.Uri;

import java.util.HashMap;

public class UriQueryParameters extends HashMap<String, String>
{
    private static final long serialVersionUID = -3535403476032133071L;

    public static UriQueryParameters ParseRawQueryString(String query)
    {
        UriQueryParameters queryParameters = new UriQueryParameters();

        try
        {
            String[] components = query.split("&");
            for(String component : components)
            {
                // Splitting on every '=' means "a=b=c" yields value "b"; "a=" splits to one part
                // and is dropped, as is an empty key, and a repeated key keeps its last value.
                String[] parts = component.split("=");
                if(parts.length >= 2)
                {
                    String key = Uri.decode(parts[0]);
                    String value = Uri.decode(parts[1]);

                    if(key.length() > 0)
                        queryParameters.put(key, value);
                }
            }
        }
        catch(Exception ex)
        {
            // A null query throws at split and yields an empty map.
            System.err.println(ex.toString());
        }

        return queryParameters;
    }

    public String getRawQueryString()
    {
        StringBuilder queryString = new StringBuilder();

        int index = 0;
        for(String key : this.keySet())
        {
            // index only decides whether an '&' separator goes before each pair.
            if(index++ > 0)
                queryString.append('&');

            queryString.append(Uri.encode(key));
            queryString.append('=');
            queryString.append(Uri.encode(this.get(key)));
        }

        return queryString.toString();
    }
}
