package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Communicates with the License Server to validate licenses. Applications
 * send a license to a specified server and it replies with an indication of 
 * whether or not the license is valid. 
 */
public class LicenseManager3
extends LicenseClient
{
     /**
      * Requests built so far, keyed by the license they were built for.
      */
     protected HashMap<License, LicenseClient2> cache = new HashMap<>();

     protected LicenseManager3()
     {}
     
     public static String defaultProduct = xorDecode(toXorChars(""));

     /**
     * Constructs an instance capable of validating any kind of license against the
     * specified endpoint URL.
     * @param endpointUrl  points to the server's license URL endpoint
     */
     public LicenseManager3(String endpointUrl)
     {
         this (new LicenseSessionFactory(), endpointUrl);
     }
     
     protected LicenseManager3(LicenseService requestFactory, String endpointUrl)
     {
         if (requestFactory == null) {
             throw new IllegalArgumentException(strings[4]);
         }
         this.config=null;
         this.requestFactory = requestFactory;
         try {
             this.endpoint = new UrlLicenseConfig (endpointUrl);
         }
         catch (final MalformedURLException ex)
         {
             throw new IllegalArgumentException(strings[5]);
         }
     }

     /**
     * Creates a license from the given values and validates it against the
     * server, retrying up to six times when the network fails.
     *
     * @param requiredFeature  validate that the license should have this
     * feature
     * @param product name of the product to use in the license
     * @param edition the edition of the product
     * @param userName name of the license user
     * @param checksum value hashed into the license's custom hash
     * @return the new license once it has been validated
     * @throws LicenseCheckException if any problems occur
     * @throws InterruptedException if interrupted while waiting to retry
     */
    public License activate(Outcome requiredFeature, String product,
        String edition, String userName, String checksum)
	    throws LicenseCheckException, InterruptedException
	{
	    LicenseLog.logInfo(strings[15]);
      final License newLicense = loadLicense(product, userName, edition, true);
      stampChecksum(newLicense, checksum);

      int sendCount = 6;
      boolean sentIt = false;
      try {
          do {
        try {
          sendRequest(requiredFeature, newLicense);
          sentIt = true;
        }
        catch (final SocketException ex) { // could work on a second try
          --sendCount;
          if (sendCount <= 0) {
          throw ex;
          }
          synchronized (this) {
          wait(10000L);
          }
        }
          } while (sentIt == false);
      } catch (final InterruptedException ex) {
          throw ex;
      }
      catch (final Exception ex) {
          String msg = ex.getMessage();
          System.out.println(strings[14] +
        endpoint.toString());
          System.out.println(strings[12] + newLicense.toString());
          System.out.println(strings[16] + msg);
          System.out.println(strings[11]);
          if (ex instanceof SocketException) {
              msg += strings[13];
          throw new LicenseCheckException(msg,ex);
      }
      throw new LicenseCheckException(msg,ex);
      }
      return newLicense;
	}
    /**
     * Sets the license's custom hash from the given checksum or, for a product
     * license, from its user and key.
     */
    static void stampChecksum(License setTo, String checksum1)
    {
        String checksum;
        if (setTo instanceof ProductLicense)
        {
            final StringBuffer buf = new StringBuffer();

            String machineId = ((ProductLicense)setTo).getKey();
            if ((machineId == null) || machineId.equals(strings[6]))
                machineId = "";

            buf
                    .append(
                            ((setTo.getUser() == null) ? "" : setTo
                                    .getUser())).append("").append(machineId);
            checksum = buf.toString();

        }
        else
        {
            checksum = checksum1;
        }
        int offset = checksum.hashCode();
        if (offset < 0)
        {
            offset *= -1;
        }
        setTo.setCustomHash(new Long(offset));
    }

    /**
     * Not supported by this client.
     */
    public synchronized void refresh() throws LicenseCheckException, SocketException {
        throw new UnsupportedOperationException("");
    }
    
    /**
     * Not supported by this client.
     */
    public synchronized void validate(Outcome requiredFeature)
    throws LicenseCheckException, SocketException
    {
        throw new UnsupportedOperationException("");
    }
    /**
     * Validates the given license with the server.
     * 
     * @param requiredFeature  the required feature, or null
     * @param newLicense the license to validate
     * @throws LicenseCheckException if the license doesn't work
     * @throws SocketException if there's a network problem.
     */
    public final synchronized void sendRequest(Outcome requiredFeature, License newLicense)
    throws LicenseCheckException, SocketException
    {
        LicenseLog.logInfo(strings[10]);
        verifyLicense(requiredFeature, newLicense, true);
    }
    
    /**
     * Stores the license with the server and checks that it supports the
     * required feature.
     * 
     * @throws LicenseCheckException if any problems occur
     */
    protected synchronized void verifyLicense (Outcome requiredFeature, License newLicense, boolean dropIfInvalid)
    throws LicenseCheckException, SocketException
    {
        if (newLicense.isValid() == false)
            throw new LicenseCheckException(strings[1]);

        try {
            LicenseLog.logFine(strings[2]);
            
            storeLicense(newLicense, true);
            final LicenseClient2 request = buildRequest(newLicense);
            LicenseRecord newBiz = newValidator(request);
            if (requiredFeature != null) {
                if (!newBiz.checkFeature(requiredFeature)) {
                    LicenseLog.logFine(strings[0] + requiredFeature.toString());
                    throw new LicenseCheckException2(requiredFeature.toString());
                }
            }
        }
        catch (final SocketException ex) {
            LicenseLog.logFine(strings[3]);
            throw ex;
        }
    }
    /**
     * Sends the license's request to the server and records the result when
     * it succeeds; otherwise hands the request to the response handler.
     * 
     * @param newLicense  how the license is defined
     * @param dropIfInvalid  unused here
     * @throws LicenseCheckException if the request's not valid
     * @throws SocketException if the network can't be accessed
     */
    protected synchronized void storeLicense (final License newLicense, final boolean dropIfInvalid)
    throws LicenseCheckException, SocketException
    {
        if (newLicense.isValid() == false) {
            throw new IllegalArgumentException(strings[19]);
        }
        final LicenseClient2 request = buildRequest(newLicense);

        final ProxyConfig proxyConfig = createProxyConfig();
        try {
            LicenseLog.logFine(strings[17] + newLicense.toString() + "");
            boolean success;
            try {
                success = waitFor(request, newLicense.getEffectiveExpiry());
            }
            catch (final InterruptedException e) {
                throw new SocketException (strings[18]);
            }
            if ((success == false)
            && (request.getStatus() == 29)) {
                handleResponse(request, proxyConfig);
            }
            if (success == false) {
                handleResponse(request, proxyConfig);
            }
            else {
                final LicenseRecord newBiz = new LicenseRecord(request);
                newBiz.checkVersion();
                newBiz.addSubEntry(newLicense.getUser(), ((ProductLicense)newLicense).getKey(), request);
                storeResult (newLicense, request);
            }
        }
        finally {
            if (proxyConfig.hasAnyEndpoint()) {
                proxyConfig.restoreProperties();
            }
        }
    }
    	/**
	 * Returns the request to use to check the given license, building and
	 * caching one per license.
	 * 
	 * @param userInQuestion
	 *            the license of interest
	 * @return the cached or newly built request
	 */
	public LicenseClient2 buildRequest(final License userInQuestion) {
		if (userInQuestion == null
				|| userInQuestion.getProduct() == null
				|| (userInQuestion.getEdition() == null && !userInQuestion
						.isTrial())) {
			throw new IllegalArgumentException(strings[21]);
		}
		LicenseClient2 oldRequest = (LicenseClient2) cache.get(userInQuestion);
		if (oldRequest == null) {
			oldRequest = request(userInQuestion.getProduct(),
					userInQuestion.getEdition(), userInQuestion.isTrial(), userInQuestion.getHash());
			cache.put(userInQuestion, oldRequest);
		}
		return oldRequest;
	}

	/**
	 * Returns a request built from the provided <code>productName</code>
	 * and <code>hash</code> against the endpoint.
	 * 
	 * @param productName
	 *            name of the product to use in the license
	 * @param productEdition
	 *            the edition of it
	 * @param trialLicense
	 *            true for a trial license
	 * @param hash
	 *            the license's hash
	 * @return the new request
	 */
	protected LicenseClient2 request(String productName, String productEdition,
			boolean trialLicense, long hash) {
		return requestFactory
				.requestLicense(getEndpointOrDefault().buildUrl(), null, productName, null, true, hash);
	}

	/**
	 * Not supported by this client.
	 * 
	 * @return label for building license menu
	 */
	public String getLabel() {
		throw new UnsupportedOperationException(
				"");
	}

	/**
	 * Returns a validator for the given request.
	 * 
	 * @param request
	 *            response from the License Server
	 * @return validator for the given request
	 * @throws LicenseCheckException
	 *             if validator could not be constructed
	 */
	protected LicenseRecord newValidator (final LicenseClient2 request)
	throws LicenseCheckException
	{
	    return new LicenseRecord(request);
	}

	public synchronized void sync() throws LicenseCheckException {
		throw new UnsupportedOperationException("");
	}

	/**
	 * Does nothing in this class.
	 * 
	 * @param expiredLicense the license
	 * @param request its request
	 */
	protected void process(final License expiredLicense,
			final LicenseClient2 request) throws LicenseCheckException {
	}

	public void prepare(final License newLicense) {
		cache.remove(newLicense);
	}
	
	public final synchronized void releaseAll()
	{
	    LicenseLog.logInfo(strings[8]);
	    final Iterator<License> c = cache.keySet().iterator();
	    while (c.hasNext() && !Thread.currentThread().isInterrupted()) {
	        final License lic = c.next();
	        LicenseLog.logInfo(strings[7] + lic.toString());
	        try {
	            runCheck(lic);
        }
        catch (final InterruptedException ex) {
            LicenseLog.logException(LanvotroLevel.INFO, strings[9], ex);
        }
	    }
	    cache.clear();
	}

	protected License defaultLicense () throws LicenseCheckException
	{
	    return ProductLicense.loadLicense();
	}
	
	protected License loadLicense ( String productName, String userName, String productVersion,
	boolean isTrial)
	throws LicenseCheckException
	{
	    return ProductLicense.create2(productName, userName, productVersion, isTrial);
	}
	
    /**
     * Asks the license's request to raise its quota use level, and handles the
     * response when that fails.
     *
     * @param mine the license
     * @param connections the requested level
     * @throws LicenseCheckException when the request fails
     */
    public synchronized void checkLimit (final License mine, final int connections)
        throws LicenseCheckException, SocketException
    {
        LicenseLog.logInfo(strings[20] + mine.getProduct() + " " + mine.getHash());
        LicenseClient2 request = buildRequest(mine);
        if (request.raiseQuotaUseLevel(connections) == false) {
            handleResponse(request, null);
        }
    }

	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1)
			c[0] ^= 16;
		return c;
	}

	private static String xorDecode(char[] chars) {
		for (int i = 0, max = chars.length; i < max; i++) {
			char k = 0;
			switch (i % 5) {
			case 0:
				k = 79;
				break;
			case 1:
				k = 45;
				break;
			case 2:
				k = 101;
				break;
			case 3:
				k = 69;
				break;
			default:
				k = 16;
				break;
			}
			chars[i] ^= k;
		}
		return (new String(chars)).intern();
	}

	private static String[] strings = {
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
		 xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
		 xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
		 xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
	     xorDecode(toXorChars("")),
   		 xorDecode(toXorChars("")),
   		 xorDecode(toXorChars("")),
   		 xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };
}
