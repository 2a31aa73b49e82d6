/*
 * STAND-IN for the licence server's admin API (com.vs.ils.admin), which no
 * package registry serves. It reaches no server: every call is refused with
 * the client's refusal status and message, and no data.
 */
package com.vs.ils.admin;

import com.vs.ils.client.IlsClient;

public class IlsAdminPublicAPI {

	/** The answer to an admin call. */
	public static class Result {
		private final int statusCode;
		private final String statusMsg;
		private final Object resultData;

		Result(int statusCode, String statusMsg, Object resultData) {
			this.statusCode = statusCode;
			this.statusMsg = statusMsg;
			this.resultData = resultData;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getStatusMsg() {
			return statusMsg;
		}

		public Object getResultData() {
			return resultData;
		}
	}

	private static Result refuse() {
		return new Result(IlsClient.REFUSED, IlsClient.REFUSAL, null);
	}

	public static Result addOrUpdateProduct(String server, String token,
			boolean forUpdate, boolean forLicense, boolean forLocal,
			String productName, String resourceName, String enabled,
			boolean subscribed, String overrideMessage, int safetyCaches,
			int concurrentUserHistory, int clientIdleTimeout) {
		return refuse();
	}

	public static Result addOrUpdateDomain(String server, String token,
			boolean validUser, boolean validSupply, boolean forUpdate,
			String domainPrefix, String domainName, boolean createIfNeeded,
			long handle, long in, long out, long userCounterBlock,
			long totalLimit, long usageLimit, long hitLimit, boolean complete,
			boolean local, int instance, int concurrentUsage, int serviceUsage,
			boolean accessible, String note, String limitType,
			boolean changeAdditiveSlop, boolean changeCompensationLimit,
			boolean clearReservationInfo) {
		return refuse();
	}

	public static Result findProduct(String server, String token,
			boolean partialMatch, String productName) {
		return refuse();
	}

	public static Result findDomain(String server, String token,
			boolean partialMatch, String productName, String domainName) {
		return refuse();
	}

	public static Result addOrUpdateUser(String server, String token,
			boolean forUpdate, boolean validUser, boolean createIfNeeded,
			String userName, String domainName, String name, String note,
			String password, String email, boolean local, long totalLimit,
			long usageLimit, long hitLimit, long counterBlock,
			boolean enabled, boolean complete, int instance,
			int concurrentUsage, int serviceUsage, boolean accessible,
			String limitType, String reservation) {
		return refuse();
	}

	public static Result findUser(String server, String token,
			boolean partialMatch, String productName, String domainName,
			String userName) {
		return refuse();
	}

	public static Result dropMatchingProducts(String server, String token,
			boolean partialMatch, String productName) {
		return refuse();
	}

	public static Result dropMatchingDomains(String server, String token,
			boolean partialMatch, String productName, String domainName) {
		return refuse();
	}
}
