/*
 * Client with no base URL, so only absolute URIs can be used with it.
 */
package tv.selridor.fwrk.net;

public class pDefaultAPIClient
	extends pAPIClient
{
@Override
public String getBaseURL() {
	return null ;
	}

@Override
public String getTracePrefix() {
	return "APIClient" ;
	}

}
