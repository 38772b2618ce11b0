package com.talvilin.library.enums;

/**
 * Printer kinds. WOOSIM is the family matched from the printer name; WEPAY and R240 are its
 * sub-types, chosen by whether the name contains "EPAY".
 */
public enum Printers {
    BIXOLON,
    WOOSIM,
    SNBC,
    WEPAY,
    R240
}
