package com.lanvotro.licensechecker;

import java.net.SocketException;
import java.util.logging.Level;

public abstract class LicenseClient {

	protected LicenseId config;

	protected LicenseConfig endpoint;

	protected LicenseService requestFactory;
	
	protected boolean useAltFormat = false;
	
	protected abstract void process(License plugin, LicenseClient2 response)
	    throws LicenseCheckException;

	protected abstract void prepare(License plugin);

	public abstract LicenseClient2 buildRequest(License plugin);

	public abstract void sendRequest(Outcome outcome, License plugin) throws LicenseCheckException, SocketException;
	
	//the useAltFormat flag selects the formatted id instead of the machine id
    public String getLabel() {
    	return useAltFormat ? getConfig().getFormattedId() : getConfig().getMachineId();
    }
	
	protected ProxyConfig createProxyConfig() {
		ProxyConfig configuration = new ProxyConfig();
		if (configuration.hasAnyEndpoint()) {
			configuration.apply();
		}
		return configuration;
	}
	
	 /**
     * Handle the response if the server rejects the checkin.
     * 
     * @throws LicenseCheckException
     *             The server indicates a fatal status.
     * @throws SocketException  Something went wrong with the connection.
     */
    protected void handleResponse(LicenseClient2 response,
                                  ProxyConfig configuration)
	                                                            throws SocketException,
	                                                            LicenseCheckException {
	    int status = response.getStatus();
	    LicenseLog.logWarning(strings[0] + status); 

	    // status 29: proxy problem
	    if (status == 29) {
	        if (configuration == null	|| !configuration.hasAnyEndpoint()
	                || !configuration.isInUse()) {
	            // bad configuration. Not enabled and/or no entries.
	            throw new SocketException(strings[1]); 
	        } 
	        configuration.verifyReachable();
	    }
	    throw new LicenseCheckException("", response);
	}

	 protected void storeResult(License plugin, LicenseClient2 response)
     {
         plugin.setLastCheck(response.getQuotaCap());        
         response.raiseQuotaUseLevel(-1);        
     }

 
    /**
	 * Run the license check on a timed runner, then prepare the plugin and
	 * log the result.
	 * @throws LicenseCheckException if the current status is unacceptable; the exception contains the response
	 */
    public synchronized void check(License plugin) throws LicenseCheckException{
        boolean result = false;
        try{
            result = runCheck(plugin);
            prepare(plugin);            
        }catch(InterruptedException ie){
            result = false;
        }
        
        LicenseLog.logInfo(strings[3] + result);
    }
 
    protected synchronized boolean waitFor(LicenseClient2 response,
            long delayMillis) throws InterruptedException {
        CachedLicenseTask licenseTask = new CachedLicenseTask(this, response,
                delayMillis);

        return new TimedRunner()
                .runTask(licenseTask, strings[5]);
    }
    
    protected synchronized boolean runCheck(License plugin)
    throws InterruptedException {
    	LicenseTask licenseTask = new LicenseTask(this, plugin);

		return new TimedRunner().runTask(licenseTask, strings[4]);
    }

    /** Return true if authorized */
    protected boolean runOnce(License plugin){
        LicenseClient2 response = buildRequest(plugin);
        ProxyConfig configuration = createProxyConfig();
        try {
        	process(plugin, response);
            final boolean successfulCheckin = response.checkin();
            if (successfulCheckin) {
                // everything's fine
                return true;
            }
            LicenseLog.logWarning(strings[2] + response.getMessage());
            // status 29: proxy problem
            if (response.getStatus() == 29) {
                if (configuration.hasAnyEndpoint() && configuration.isInUse()) {
                    configuration.verifyReachable();
                }
            }
            return false;
        } catch (Exception e) {
            LicenseLog.logException(Level.WARNING, strings[2] + response.getMessage(), e);
            return false;
        } finally {
            if (configuration.hasAnyEndpoint()) {
                configuration.restoreProperties();
            }
        }
    }
    
    /**
     * Send a license request through the request factory.
     * 
     * @param productName
     *            name of the product in the license
     * @param hash
     *            the license's hash
     * 
     * @return The response from the server.
     */
    protected LicenseClient2 request(String productName, String productEdition,
            boolean trialLicense, long hash) {
        LicenseConfig ep = getEndpointOrDefault(); 
	    return requestFactory.requestLicense(ep.buildUrl(), getLabel(), 
	                                         productName, productEdition,
	                                         trialLicense, hash);
    }

    LicenseConfig getEndpointOrDefault() {
        if (endpoint != null) {
            return endpoint;
        }
        return new LicenseConfig();
    }

    protected LicenseId getConfig() {
        return this.config;
    }

    public void setEndpoint(LicenseConfig endpoint) {
        this.endpoint = endpoint;
    }
    
	
    private static String [] strings = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),		
	};
    
	//Strings are stored XOR'ed and decoded here when the class is loaded;
	//the result is the interned string.
	static private char[] toXorChars(String s){
		char[] result = s.toCharArray();
		
		if(result.length == 1) {
			result[0] = (char) (result[0] ^ 87);
		}
		
		return result;		
	}
	
	static private String xorDecode(char[] chars){
		char[] result = chars;
		char temp;		
		for (int i = 0, count = result.length; i < count; i++) {
			temp = result[i];
			switch(i % 5 ){
			case 0: temp =  (char) (temp ^ 73); break;
			case 1: temp =  (char) (temp ^ 127); break;
			case 2: temp =  (char) (temp ^ 60); break;
			case 3: temp =  (char) (temp ^ 37); break;
			default: temp =  (char) (temp ^ 87); break;									
			}
			result[i] = temp;
		}
		return new String(result).intern();
	}

}
