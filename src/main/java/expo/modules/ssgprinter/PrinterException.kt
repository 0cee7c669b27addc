/*
 * Printer failure raised as an Expo coded exception with code ERR_PRINTER.
 */
package expo.modules.ssgprinter

import expo.modules.kotlin.exception.CodedException

class PrinterException(message: String) :
    CodedException("ERR_PRINTER", message, null)
