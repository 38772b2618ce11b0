/*
 * Stand-in support shared by the card-reader stand-ins: the card "swiped" is the track text the
 * person running supplies in the system property card.track, for example
 * %B4111111111111111^RUIZ/ANA^2912101000000000000?;4111111111111111=29121010000000000000?
 * When the property is unset or blank, no card is swiped and the readers keep waiting.
 */
package standin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Swipe {

    /** The system property holding the track text of the card to swipe. */
    public static final String PROPERTY = "card.track";

    /** Track 1, 2 and 3 text with their sentinels, null for a track the card does not carry. */
    public final String[] tracks = new String[3];
    /** Primary account number, holder name ("" on a track-2-only card), expiry as YYMM, service code. */
    public final String pan, holder, yymm, serviceCode;

    private Swipe(String text) {
        Matcher t1 = Pattern.compile("%[^?]*\\?").matcher(text);
        if (t1.find()) {
            tracks[0] = t1.group();
        }
        Matcher t23 = Pattern.compile("[;+][^?]*\\?").matcher(text);
        for (int i = 1; i < 3 && t23.find(); i++) {
            tracks[i] = t23.group();
        }
        // text without sentinels is taken as a bare track 1
        if (tracks[0] == null && tracks[1] == null) {
            tracks[0] = text;
        }

        String p = "", h = "", e = "", s = "";
        Matcher m = Pattern.compile("(\\d{12,19})\\^([^^]*)\\^(\\d{4})(\\d{0,3})").matcher(tracks[0] == null ? "" : tracks[0]);
        Matcher m2 = Pattern.compile("(\\d{12,19})=(\\d{4})(\\d{0,3})").matcher(tracks[1] == null ? "" : tracks[1]);
        if (m.find()) {
            p = m.group(1);
            h = m.group(2).trim();
            e = m.group(3);
            s = m.group(4);
        } else if (m2.find()) {
            p = m2.group(1);
            e = m2.group(2);
            s = m2.group(3);
        }
        pan = p;
        holder = h;
        yymm = e;
        serviceCode = s;
    }

    /** The card being swiped now, or null when card.track is unset (nobody swipes). */
    public static Swipe current() {
        String text = System.getProperty(PROPERTY);
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return parse(text.trim());
    }

    /** Splits track text (as a reader sends it) into tracks and card fields. */
    public static Swipe parse(String text) {
        return new Swipe(text);
    }

    /** The whole swipe as the person supplied it: the tracks present, in order. */
    public String text() {
        StringBuilder b = new StringBuilder();
        for (String t : tracks) {
            if (t != null) {
                b.append(t);
            }
        }
        return b.toString();
    }

    /** The PAN with all but the first and last digits given replaced by '*'. */
    public String maskedPan(int keepStart, int keepEnd) {
        if (pan.length() <= keepStart + keepEnd) {
            return pan;
        }
        StringBuilder b = new StringBuilder(pan.substring(0, keepStart));
        for (int i = keepStart; i < pan.length() - keepEnd; i++) {
            b.append('*');
        }
        return b.append(pan.substring(pan.length() - keepEnd)).toString();
    }
}
