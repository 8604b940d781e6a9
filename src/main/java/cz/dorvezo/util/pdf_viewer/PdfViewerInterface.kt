package cz.dorvezo.util.pdf_viewer

/**
 * A PDF shown in a web view.
 */
interface PdfViewerInterface {
    /**
     * The listener is told on the main thread. Passing null stops the reports.
     */
    fun setListener(listener: PdfViewer.OnPdfRenderListener?)
    /**
     * Starting a load cancels any load still unfinished.
     */
    fun loadPdf(url: String)

    /** Stops the loading and lets the document go. */
    fun release()
}
