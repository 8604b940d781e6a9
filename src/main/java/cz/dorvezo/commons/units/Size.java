package cz.dorvezo.commons.units;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Represents the size of a blob of data. Size can be represented in bytes - and in that case it
 * is exactly same over every platform. Thanks to having no limit to the size of a number this class
 * is also free of typical problems with using bytes.
 */
public final class Size extends BigInteger {
	/**
	 * Size of KiloByte in SI (where KILO = 1000)
	 */
	private static final String DECIMAL_BASE = "1000";

	/**
	 * Size of KiloByte in Binary (where KILO = 1024)
	 */
	private static final String BINARY_BASE = "1024";

	/**
	 * A non-breaking space keeps the number and its unit on one line.
	 */
	private static final String NON_BREAKING_SPACE = "\u00A0";

	private static BigInteger operand(String base, int ordinal) {
		// Computes base raised to ordinal, e.g. ("1024", 2) gives 1048576.
		return new BigInteger(base).pow(ordinal);
	}

	private static String convert(String size, String base, int ordinal) {
		// The size must be an integer string; "1.5" throws NumberFormatException.
		BigInteger bigSize = new BigInteger(size);
		BigInteger operand = operand(base, ordinal);
		return bigSize.multiply(operand).toString();
	}

	private Size(String size) {
		super(size);
	}

	public static Size of(String size, Decimal ordinal) {
		// The ordinal is the enum position, so of("2", Decimal.kB) is 2000 bytes.
		return new Size(convert(size, DECIMAL_BASE, ordinal.ordinal()));
	}

	public static Size of(String size, Binary ordinal) {
		return new Size(convert(size, BINARY_BASE, ordinal.ordinal()));
	}

	public BigDecimal to(Decimal ordinal, int scale) {
		BigDecimal size = new BigDecimal(this);
		BigDecimal operand = new BigDecimal(operand(DECIMAL_BASE, ordinal.ordinal()));
		// E.g. 1536 bytes at KiB with scale 3 gives 1.500.
		return size.divide(operand, scale, RoundingMode.HALF_EVEN);
	}

	public BigDecimal to(Binary ordinal, int scale) {
		BigDecimal size = new BigDecimal(this);
		BigDecimal operand = new BigDecimal(operand(BINARY_BASE, ordinal.ordinal()));
		return size.divide(operand, scale, RoundingMode.HALF_EVEN);
	}

	private int getFactor(String base) {
		BigDecimal dividend = new BigDecimal(this);
		BigDecimal divisor = new BigDecimal(base);
		int result = 0;
		// Integer division that counts steps while the value is at least base. 1536 with base 1024
		// gives 1; 999 with base 1000 gives 0.
		while(dividend.compareTo(divisor) >= 0) {
			dividend = dividend.divide(divisor, RoundingMode.DOWN);
			result++;
		}
		return result;
	}

	public String toHumanReadableDecimal(Locale locale) {
		Decimal[] options = Decimal.values();
		// Capped at the largest unit, so larger sizes show as big YB or YiB counts.
		int exponent = Math.min(getFactor(DECIMAL_BASE), options.length - 1);
		Decimal base = options[exponent];
		BigDecimal exact = to(base, 3);
		StringBuilder result = new StringBuilder();
		NumberFormat decimalFormat = NumberFormat.getInstance(locale);
		result.append(decimalFormat.format(exact)).append(NON_BREAKING_SPACE).append(base.name());
		return result.toString();
	}

	public String toHumanReadableBinary(Locale locale) {
		Binary[] options = Binary.values();
		int exponent = Math.min(getFactor(BINARY_BASE), options.length - 1);
		Binary base = options[exponent];
		BigDecimal exact = to(base, 3);
		StringBuilder result = new StringBuilder();
		NumberFormat decimalFormat = NumberFormat.getInstance(locale);
		result.append(decimalFormat.format(exact)).append(NON_BREAKING_SPACE).append(base.name());
		return result.toString();
	}

	public enum Decimal {B, kB, MB, GB, TB, PB, EB, ZB, YB}

	public enum Binary {B, KiB, MiB, GiB, TiB, PiB, EiB, ZiB, YiB}
}
