/*
 * Creates IlsLicenseSession objects for the LicenseService interface, either from server and
 * machine details or from a saved resume state. The detail-based overloads reject a null serverUrl
 * or machineName with IllegalArgumentException before building anything. The resume overload
 * rejects a state that StringUtility.nullOrEmpty flags by throwing InternalException, and it
 * passes on the LicenseCheckException thrown when restoring fails.
 */
package com.lanvotro.licensechecker;

import com.lanvotro.InternalException;
import com.lanvotro.common.util.StringUtility;

/**
 * An implementation of the LicenseService that creates license sessions.
 */
public class LicenseSessionFactory implements LicenseService {

	public LicenseSessionFactory() {
	}

	/* (non-Javadoc)
	 * @see com.lanvotro.licensechecker.LicenseService#requestLicense(String, String, String, String, boolean, long)
	 */
	public LicenseClient2 requestLicense(String serverUrl, String userName
		, String machineName, String domainName, boolean authConstraint
		, long duration) {
		// This assert runs only when assertions are enabled; with them off, a null domainName
		// passes through even when authConstraint is false.
		assert authConstraint || domainName != null;
		if (serverUrl == null || machineName == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		return new IlsLicenseSession(serverUrl, userName, machineName, domainName
			, duration);
	}


	public LicenseClient2 requestLicense(String resumeState, String contextString) throws LicenseCheckException {
		if (StringUtility.nullOrEmpty(resumeState))
			throw new InternalException(strings[1]);
		return new IlsLicenseSession(resumeState, contextString);
	}

	public LicenseClient2 requestLicense(String serverUrl, String userName
		, String machineName, String domainName, boolean authConstraint
		, long duration, String prodName, String clientLicenseKey, String contextString) {
		// This overload asserts on prodName instead, and a null prodName that reaches the session
		// makes it use its default product name.
		assert authConstraint || prodName != null;
		if (serverUrl == null || machineName == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		return new IlsLicenseSession(serverUrl, userName, machineName, domainName
			, duration, prodName, clientLicenseKey, contextString);
	}

	private static String strings[] = {
		unmaskString(unmaskChars("")),
		unmaskString(unmaskChars(""))
	};

      // single-character strings get their first char masked once more
      private static char[] unmaskChars(String s1) {
        char ac1[] = s1.toCharArray();
        if (ac1.length == 1) {
          ac1[0] ^= 0x59;
        }
        return ac1;
      }

      private static String unmaskString(char ac[]) {
        int i, k;
        for (i = 0, k = ac.length; i < k; i++) {
          ac[i] = (char) (ac[i] ^ (i % 5 == 0 ? 'g' : i % 5 == 1 ? '2' : i % 5 == 2 ? 'S' : i % 5 == 3 ? '{' : 'Y'));
        }
        return (new String(ac)).intern();
      }

}
