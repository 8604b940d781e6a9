package cz.dorvezo.ali;

/**
 * Small arithmetic helpers.
 */
public final class Util {
	private Util() { }

	/**
	 * @return the greatest common divisor of the numbers; 0 for none (or all zero)
	 */
	public static int gcd(int... numbers) {
		// Starting from 0 works because gcd(0, n) is |n|, so gcd(12, -18) gives 6.
		int result = 0;
		for (int number : numbers) {
			int a = Math.abs(result);
			int b = Math.abs(number);
			while (b != 0) {
				final int t = a % b;
				a = b;
				b = t;
			}
			result = a;
		}
		return result;
	}
}
