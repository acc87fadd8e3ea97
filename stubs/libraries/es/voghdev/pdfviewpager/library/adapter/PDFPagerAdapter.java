// Stand-in for pdfviewpager's PDFPagerAdapter (library not served here); the app only declares a
// field of this type.
package es.voghdev.pdfviewpager.library.adapter;

public class PDFPagerAdapter {
}
