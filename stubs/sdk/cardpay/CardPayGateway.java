// Stand-in for a bank-card payment service, which can't be had here. It takes no payment:
// pay answers unpaid (false) unless a test's own call to setPaidForTest has set it.
package cardpay;

public class CardPayGateway {
	private static boolean paidForTest = false;

	public static boolean pay(String orderId, String price) {
		return paidForTest;
	}

	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}
}
