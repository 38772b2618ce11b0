package com.talvilin.middleware.struct;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implemented as Long to deal with Precision concern
 */
@Keep
public class CurrencyAmount implements Serializable {

    /**
     * The value is amount / 10^precision, so amount 12345 at precision 2 is 123.45. The
     * serialVersionUID must stay fixed so that instances serialized earlier can still be read.
     */
    private static final long serialVersionUID = -466674137417556671L;
    private long amount;
    private int precision;

    /**
     * Constructs a new CurrencyAmount using the specified amount and precision
     */
    public CurrencyAmount(long amount, int precision) {
        this.amount = amount;
        this.precision = precision;
    }

    /**
     * Constructs a new CurrencyAmount from the String passed in, such as "1.23". All characters other than digits,
     * decimal points and minus signs are removed first; the number of digits after the first decimal point becomes the
     * precision. If the remaining text cannot be parsed as a number the amount is zero.<br>
     * Additional characters are allowed on either side of the value, but any additional decimal points in this string
     * will influence the output amount the CurrencyAmount stores.
     *
     * @param amount The String representation to use as the amount for the CurrencyAmount.
     */
    public CurrencyAmount(String amount) {
        // remove any characters which are not digits, decimal points or minus signs
        amount = Pattern.compile("[^0-9\\.-]").matcher(amount).replaceAll("");
        // Precision counts every character after the first '.', so "$1,234.50" gives 123450 at
        // precision 2, while "1.2.3" gives 123 at precision 3 (0.123).
        int decimalPos = amount.indexOf(".");
        if (decimalPos == -1) {
            precision = 0;
        } else {
            precision = amount.length() - decimalPos - 1;
        }

        // Empty text, a lone or misplaced '-', or a value beyond the long range fails to parse.
        // The amount is then 0, but the precision computed above is kept.
        try {
            this.amount = Long.parseLong(amount.replace(".", ""));
        } catch (NumberFormatException nfe) {
            this.amount = 0;
        }
    }

    private void log(String msg) {
    }

    /**
     * Gets the result of adding the result of this CurrencyAmount plus the whole-unit amount passed as an integer
     * parameter
     *
     * @return A newly constructed CurrencyAmount representing the operation performed (result has the precision of
     * this CurrencyAmount)
     */
    public CurrencyAmount add(int amountToAdd) {
        // The whole units are scaled up to this precision first, so adding 5 at precision 2 adds
        // 500.
        CurrencyAmount ca = new CurrencyAmount(amountToAdd, 0);
        ca.setPrecision(this.precision);
        return new CurrencyAmount(this.amount + ca.amount, this.precision);
    }

    /**
     * Adds two CurrencyAmount objects to produce and return a new CurrencyAmount object representing their sum. The two
     * parameters and the results precisions will equal the same, being whichever was greater before being normalized
     *
     * @return A newly constructed CurrencyAmount representing the operation performed.
     */
    public CurrencyAmount add(CurrencyAmount rightAmount) {
        // Both operands are rescaled in place to the larger precision before summing, so callers
        // see their own objects change. 1.5 (15, p1) plus 0.25 (25, p2) leaves the first object as
        // 150 at p2 and returns 175 at p2.
        int maxPrecision = (this.precision > rightAmount.precision ? this.precision : rightAmount.precision);
        if (this.precision != rightAmount.precision) {
            this.setPrecision(maxPrecision);
            rightAmount.setPrecision(maxPrecision);
        }

        return new CurrencyAmount(this.amount + rightAmount.amount, maxPrecision);
    }

    /**
     * Perform divide operation
     *
     * @return A newly constructed CurrencyAmount object representing the operation performed.
     */
    public CurrencyAmount divide(int operand) {
        return new CurrencyAmount(this.amount / operand, this.precision);
    }

    /**
     * Performs the divide operation specified. If there are any decimal places remaining, they are thrown out.
     *
     * @return A newly constructed CurrencyAmount object representing the Divided Amount with the same precision value as
     * the Numerator
     */
    public CurrencyAmount divide(CurrencyAmount denominator) {
        return new CurrencyAmount(BigDecimal.valueOf(this.amount, this.precision)
                .divide(BigDecimal.valueOf(denominator.amount, denominator.precision), this.precision,
                        BigDecimal.ROUND_DOWN)
                .unscaledValue().longValue(), this.precision);
    }

    public long getAmount() {
        return amount;
    }

    public int getPrecision() {
        return precision;
    }

    /**
     * Returns the result of multiplying this object with the specified numeric amount, represented as an integer
     *
     * @return A newly constructed CurrencyAmount representing the operation performed
     */
    public CurrencyAmount multiply(int operand) {
        return new CurrencyAmount(this.amount * operand, this.precision);
    }

    /**
     * Returns the result of multiplying this object with a long type variable.
     *
     * @param operand Long value with any decimal places represented implicitly
     * @return A new CurrencyAmount object representing the result
     */
    public CurrencyAmount multiply(long operand) {
        return new CurrencyAmount(this.amount * operand, this.precision);
    }

    /**
     * Performs the multiplication specified in the passed in CurrencyAmount, multiplying the two values together and
     * normalizing the precision values to the sum of the passed in CurrencyAmount Precisions
     *
     * @return A newly constructed CurrencyAmount representing the Multiplied Amount
     */
    public CurrencyAmount multiply(CurrencyAmount rightAmount) {
        // Precisions add because the raw amounts are multiplied: 1.50 (150, p2) times 2.5 (25, p1)
        // is 3750 at p3, i.e. 3.750. Long overflow wraps without error.
        return new CurrencyAmount(this.amount * rightAmount.amount, this.precision + rightAmount.precision);
    }

    /**
     * Performs the multiplication specified in the passed in CurrencyAmount, multiplying the two values together and
     * set the resultant precision to the desired level being passed in with certain rounding
     *
     * @param desiredPrecision The precision you wish the product to be set to
     * @return The newly constructed CurrencyAmount object representing the operation performed
     */
    public CurrencyAmount multiply(CurrencyAmount rightAmount, int desiredPrecision) {
        // The full-precision product is formed before any rounding. For example, 3750 at p3 is
        // rescaled to p2 by setPrecision, giving 375.
        CurrencyAmount retObj = new CurrencyAmount(this.amount * rightAmount.amount,
                this.precision + rightAmount.precision);
        retObj.setPrecision(desiredPrecision);
        return retObj;
    }

    /**
     * Sets the precision for this CurrencyAmount to the new value. It is possible that as a result of setting the
     * precision to a low value, this CurrencyAmount will be rounded
     */
    public void setPrecision(int newPrecision) {
        // Equal precision leaves the amount untouched, so no rounding happens.
        if (this.precision == newPrecision) {
            return;
        }

        long val;
        if (newPrecision < this.precision) {
            // Lowering precision rounds through Math.round, where ties go toward positive
            // infinity. So 12345 at p3 becomes 1235 at p2, while -12345 becomes -1234. The double
            // arithmetic is exact only up to 2^53.
            val = Math.round((double) this.amount / (double) Math.pow(10, this.precision - newPrecision));
        } else {
            // Raising precision appends zeros, so 123 at p2 becomes 12300 at p4. Very large
            // amounts lose exactness through the double conversion.
            val = (long) ((double) this.amount * (double) Math.pow(10, newPrecision - this.precision));
        }

        this.amount = val;
        this.precision = newPrecision;
    }

    /**
     * Subtract the whole-unit amount specified in the parameter. This is inefficient, if you are going to be doing this
     * many times, it will be a good idea to construct a CurrencyAmount object and call the other subtract() method.
     *
     * @param amountToSubtract The whole-unit amount to be used in the operation
     * @return A newly constructed CurrencyAmount clearly
     */
    public CurrencyAmount subtract(int amountToSubtract) {
        // Mirrors add(int), so subtracting 5 at precision 2 subtracts 500.
        CurrencyAmount ca = new CurrencyAmount(amountToSubtract, 0);
        ca.setPrecision(this.precision);
        return new CurrencyAmount(this.amount - ca.amount, this.precision);
    }

    /**
     * Subtracts the two CurrencyAmount objects specified. Their precision are normalized to the larger of the two
     *
     * @return The newly constructed CurrencyAmount object representing the result of the subtraction.
     */
    public CurrencyAmount subtract(CurrencyAmount rightAmount) {
        // As in add(CurrencyAmount), both operands are rescaled in place to the larger precision.
        int maxPrecision = (this.precision > rightAmount.precision ? this.precision : rightAmount.precision);
        if (this.precision != rightAmount.precision) {
            this.setPrecision(maxPrecision);
            rightAmount.setPrecision(maxPrecision);
        }

        return new CurrencyAmount(this.amount - rightAmount.amount, maxPrecision);
    }

    /**
     * Converts this CurrencyAmount to an instance of BigDecimal. It also enforces the precision of the new BigDecimal
     * to remain the same as this CurrencyAmount precision value
     *
     * @return A new BigDecimal containing the same numeric value as this CurrencyAmount
     */
    public BigDecimal toBigDecimal() {
        return BigDecimal.valueOf(amount, precision);
    }

    /**
     * This rescales the object itself to precision 2 before formatting, and the value then passes
     * through a double. For example, 123450 at p2 gives "$1,234.50".
     */
    public String toCurrencyString() {
        setPrecision(2);
        return NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(toString()));
    }

    /**
     * Get the CurrencyAmount's decimal value and return the value as a double
     *
     * @return In Double type the CurrencyAmount resides
     */
    public double toDouble() {
        // Example: 123450 at precision 2 gives 1234.5.
        double tmpAmount = (double) this.amount / (double) Math.pow(10, this.precision);
        return tmpAmount;
    }

    /**
     * Converts the current value of the CurrencyAmount to a String instance and returns that String
     *
     * @return A formatted String for input or output
     */
    @Override
    public String toString() {
        // At precision 0 the raw long is printed exactly, avoiding the double conversion below.
        if (this.precision == 0) {
            return Long.toString(this.amount);
        }

        // One '0' per digit of precision forces trailing zeros, so "##0.00" prints 123450 at p2 as
        // 1234.50. The pattern has no grouping, so no commas appear.
        StringBuilder tmpStr = new StringBuilder("##0.");
        for (int i = 0; i < this.precision; ++i) {
            tmpStr.append("0");
        }

        // US symbols fix '.' as the separator whatever the device locale, so the String
        // constructor can read the output back.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat(tmpStr.toString(), otherSymbols);
        double tmpAmt = (double) this.amount / (double) Math.pow(10, this.precision);
        return df.format(tmpAmt);
    }
}
