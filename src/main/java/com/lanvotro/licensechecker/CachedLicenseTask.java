package com.lanvotro.licensechecker;

/**
 * Checks out a license request for a given time and records the result.
 */
class CachedLicenseTask
extends StoppableTask
{

    CachedLicenseTask (final LicenseClient manager, final LicenseClient2 session, final long duration)
   {
       super();
       this.manager = manager;
       this.session = session;
       this.duration = duration;
   }
    
    public void run ()
    {
        setDone(session.checkout(duration));
    }

    private final LicenseClient manager;
    private final LicenseClient2 session;
    private final long duration;
}
