package com.lanvotro.licensechecker;

/**
 * Checks out a license request for a given time and records the result.
 */
class CachedLicenseTask
extends StoppableTask
{

    CachedLicenseTask (final LicenseClient gimme, final LicenseClient2 request, final long expiry)
   {
       super();
       this.manager = gimme;
       this.session = request;
       this.timestamp = expiry;
   }
    
    public void run ()
    {
        setDone(session.checkout(timestamp));
    }

    private final LicenseClient manager;
    private final LicenseClient2 session;
    private final long timestamp;
}
