// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter

/**
 * The text encoding of a printer: [name] is the Java charset the text is encoded in, and
 * [escPosCodePage] the printer's code page number selected for it (ESC t n).
 */
class EscPosCharsetEncoding(val name: String, val escPosCodePage: Int)
