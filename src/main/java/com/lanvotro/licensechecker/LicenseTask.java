package com.lanvotro.licensechecker;

/**
 * Runs one check of a license and records the result.
 */
class LicenseTask
extends StoppableTask
{

    LicenseTask (LicenseClient boss, License nextAttemptTarget)
   {
       super();
       this.manager = boss;
       this.license = nextAttemptTarget;
   }
    
    public void run ()
    {
        setDone(manager.runOnce(license));
    }
    
    private final LicenseClient manager;
    private final License license;
}
