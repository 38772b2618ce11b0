/*
 * Holds a decimal quantity as a long count of units scaled by 10^precision, so 12.34 is amount
 * 1234 at precision 2. Addition and subtraction first bring both operands to the larger precision
 * through setPrecision, then combine the raw longs. Products add precisions, and quotients keep
 * this value's precision. Results are new objects, but add, subtract and toCurrencyString change
 * the precision of the objects they touch in place.
 */
package com.talvilin.library.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class provides the ability to account for currency using Long values
 *
 */
public class CurrencyAmount implements Serializable {

    private static final long serialVersionUID = -466674137417556671L;
    /**
     * Scaled integer value; the number it stands for is amount / 10^precision.
     */
    private long amount;
    private int precision;

    public CurrencyAmount(String amount) {
        int c1;
        String s1 = amount;
        // Keeps only digits, dots and minus signs, so "$1,234.50" becomes "1234.50".
        Pattern intsOnly = Pattern.compile("[^0-9\\.-]");
        Matcher makeInt = intsOnly.matcher(s1);
        s1 = makeInt.replaceAll("");
        // Precision counts the digits after the first dot: for "1234.50" the dot is at index 4, so
        // precision is 7 - 4 - 1 = 2.
        c1 = s1.indexOf(".");
        if (c1 == -1)
            precision = 0;
        else
            precision = s1.length() - c1 - 1;
        try {
            // Every dot is removed before parsing, giving 123450 for the example above.
            this.amount = Long.parseLong(s1.replace(".", ""));
        } catch (NumberFormatException e) {
            // Unparseable text, such as an empty string, yields zero but keeps the computed
            // precision.
            this.amount = 0;
        }
    }

    public BigDecimal toBigDecimal() {
        // valueOf(unscaled, scale) maps amount and precision directly, with no rounding.
        return BigDecimal.valueOf(amount, precision);
    }

    public CurrencyAmount(long amount, int precision) {
        this.amount = amount;
        this.precision = precision;
    }

    public long getAmount() {
        return this.amount;
    }

    public int getPrecision() {
        return this.precision;
    }

    public void setPrecision(int precision) {
        if (this.precision == precision)
            return;
        // Lowering precision divides and rounds with Math.round, so 12345 going from precision 3
        // to 2 gives 1234.5, stored as 1235. Raising precision multiplies, so 5 going from
        // precision 0 to 2 becomes 500.
        if (precision < this.precision)
            amount = Math.round(amount / Math.pow(10, this.precision - precision));
        else
            amount = (long) (amount * Math.pow(10, precision - this.precision));
        this.precision = precision;
    }

    public CurrencyAmount add(CurrencyAmount c2) {
        int newPrecision = (precision > c2.precision) ? precision : c2.precision;
        // Both operands are rescaled in place, so the caller's c2 keeps the larger precision after
        // the call.
        if (precision != c2.precision) {
            setPrecision(newPrecision);
            c2.setPrecision(newPrecision);
        }

        return new CurrencyAmount(amount + c2.amount, newPrecision);
    }

    public CurrencyAmount add(int c2) {
        // The whole number is scaled to this precision first, so adding 3 to 1050 at precision 2
        // adds 300.
        CurrencyAmount temp = new CurrencyAmount(c2, 0);
        temp.setPrecision(precision);
        return new CurrencyAmount(amount + temp.amount, precision);
    }

    public CurrencyAmount subtract(CurrencyAmount c2) {
        int newPrecision = (precision > c2.precision) ? precision : c2.precision;

        if (precision != c2.precision) {
            setPrecision(newPrecision);
            c2.setPrecision(newPrecision);
        }

        return new CurrencyAmount(amount - c2.amount, newPrecision);
    }

    public CurrencyAmount subtract(int c2) {
        CurrencyAmount temp = new CurrencyAmount(c2, 0);
        temp.setPrecision(precision);
        return new CurrencyAmount(amount - temp.amount, precision);
    }

    public CurrencyAmount multiply(CurrencyAmount c2) {
        // Precisions add, so 150 at precision 2 times 3 at precision 0 gives 450 at precision 2,
        // that is 1.50 × 3 = 4.50.
        return new CurrencyAmount(amount * c2.amount, precision + c2.precision);
    }

    public CurrencyAmount multiply(CurrencyAmount c2, int precision) {
        CurrencyAmount temp = new CurrencyAmount(amount * c2.amount, this.precision + c2.precision);
        temp.setPrecision(precision);
        return temp;
    }

    public CurrencyAmount multiply(int c2) {
        return new CurrencyAmount((amount * c2), precision);
    }

    public CurrencyAmount multiply(long c2) {
        return new CurrencyAmount((amount * c2), precision);
    }

    public CurrencyAmount divide(CurrencyAmount c2) {
        // Scaling the dividend by 10^c2.precision cancels the divisor's scale. For 1000 (10.00)
        // divided by 250 (25.0), this gives 1000 × 10 / 250 = 40 at precision 2, that is 0.40.
        return new CurrencyAmount(Math.round((double) amount * Math.pow(10, c2.precision) / c2.amount), precision);
    }

    public CurrencyAmount divide(int c2) {
        return new CurrencyAmount(Math.round((double) amount / c2), precision);
    }

    @Override
    public String toString() {
        if (precision == 0)
            return Long.toString(amount);

        StringBuilder format = new StringBuilder("##0.");
        for (int i = 0; i < precision; i++) {
            format.append("0");
        }
        // US symbols keep '.' as the decimal separator whatever the device locale, which lets
        // toCurrencyString parse the text back.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat(format.toString(),otherSymbols);
        return df.format(amount / Math.pow(10, precision));
    }

    public String toCurrencyString() {
        // Rounds this object to cents in place before formatting it as US dollars.
        setPrecision(2);
        NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
        return fmt.format(Double.parseDouble(toString()));
    }

    public double toDouble() {
        return amount / Math.pow(10, precision);
    }

    private void log(String string) {
    }
}
