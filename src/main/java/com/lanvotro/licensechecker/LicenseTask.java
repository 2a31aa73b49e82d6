package com.lanvotro.licensechecker;

/**
 * Runs one check of a license and records the result.
 */
class LicenseTask
extends StoppableTask
{

    LicenseTask (LicenseClient manager, License license)
   {
       super();
       this.manager = manager;
       this.license = license;
   }
    
    public void run ()
    {
        setDone(manager.runOnce(license));
    }
    
    private final LicenseClient manager;
    private final License license;
}
