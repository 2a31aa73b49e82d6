import com.lanvotro.licensechecker.LicenseCheckException;
import com.lanvotro.licensechecker.LicenseManager2;

/**
 * The host program's part: at its start it checks its licence with a policy,
 * then asks whether this machine is licensed, and prints what came back.
 */
public class HostProgram {

	public static void main(String[] args) {
		try {
			LicenseManager2.initialize(LicenseManager2.primaryPolicy, false);
			System.out.println("start-up check: passed");
		} catch (LicenseCheckException e) {
			System.out.println("start-up check: refused (" + e.getClass().getSimpleName()
					+ ": \"" + e.getMessage() + "\")");
		}
		System.out.println("licensed: " + new LicenseManager2().isLicensed());
	}
}
