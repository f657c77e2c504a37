/*
 * Lays out a report page by page and hands each finished page to a format-specific subclass
 * through writePage and a DocumentOutput. run() prepares the layout, fetches data for the main
 * report and its subreports, and walks the rows. Group headers, detail and group footers then pass
 * through renderBand, which splits, moves or defers sections as space runs out. Vertical position
 * is kept in currentY and measured against rowCount, the top of the body below the page header,
 * and lastPageNumber, the top of the page footer; zoomFactor counts the pages. RenderState
 * snapshots taken by recordTransaction and restored by restoreTransaction let a group or band be
 * rolled back and laid out again on the next page. Subreports run as their own renderer on a sub
 * thread and exchange one page at a time with the parent through wait/notify on the subreport
 * renderer.
 */
package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.GraphicsBase;
import com.inet.lib.list.IntList;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.cache.store.CachedOutput;
import com.inet.report.chart.ChartConverter;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.coredata.CoreDataSupport;
import com.inet.report.database.fetch.FetchCache;
import com.inet.report.formula.FormulaOptions;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.LayoutCallback;
import com.inet.report.output.DelegatingOutput;
import com.inet.report.output.DocumentOutput;
import com.inet.report.output.MemoryOutput;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.FontAttributes;
import com.inet.report.renderer.ValueElementUtils;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.ElementPointTracker;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.InteractiveSortKey;
import com.inet.report.renderer.base.LineElementPlacement;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.ProgressListener;
import com.inet.report.renderer.base.ProgressListenerSet;
import com.inet.report.renderer.base.QueueState;
import com.inet.report.renderer.base.RenderException;
import com.inet.report.renderer.base.RenderItem;
import com.inet.report.renderer.base.RenderJob;
import com.inet.report.renderer.base.RenderNode;
import com.inet.report.renderer.base.RenderPhase;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.RenderStatistics;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.FetchStoppedException;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceCopy;
import com.inet.report.rowsource.SerializedRowSource;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.translation.Translator;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.PromptUtils;
import com.inet.report.util.ReportKeyUtils;
import com.inet.shared.utils.MemoryStream;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.manager.JobManager;

import java.awt.ComponentOrientation;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Base class of the renderers. Lays out the sections of a report page by page and hands them to the format specific output.
 */
@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "only used for water mark font color")
public abstract class ReportRenderer<T extends ReportRenderer<?>> extends RendererBase<T> implements FormulaContextProvider, LayoutCallback, Runnable {

    /** Empty data for grouptree. */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Checked by renderPage before the page is written: while true, checkGroupRestart may roll
     * back a kept-together group so that it starts on the next page.
     */
    private boolean canRestart = true;

    /**
     * Set in fetchReportData for subreports whose rows were supplied up front or which have no
     * datasource; renderSubreport then never refetches them when prompt values change.
     */
    private boolean usesOwnData = false;

    /**
     * Output for the report. For subreports the data is created into memory
     */
    private DocumentOutput pages;

    /**
     * Set in the finally block of run() and by renderPage for the last page. The parent polls it
     * through isFinished, and abortAndWait loops until it becomes true.
     */
    private boolean finished;

    /**
     * Raised when a band or section asks for a new page before or after itself. The next section
     * in renderBand consumes it by breaking to a new column or page; beginPage clears it.
     */
    private transient boolean pageBreakPending;

    /**
     * True from the moment renderPage has written a page until beginPage opens the next one.
     * renderBand calls renderRowPage lazily when it finds the page closed, and run() uses the flag
     * to decide whether a final open page still has to be written.
     */
    private transient boolean pageFinished;

    /**
     * Set after the report header of the first page. While it is set, deferIfNeeded collects the
     * sections of invisible bands instead of rendering the page header; the first visible band
     * triggers flushDeferred, which clears the flag.
     */
    private transient boolean flushPending;

    /**
     * Section renderers of bands that were skipped while a flush was pending. flushDeferred places
     * them at the current y, commits their spanning lines and empties the list.
     */
    private transient ArrayList<SectionRenderer> deferredSections;

    /**
     * Row position stored by onSectionEnd. renderPage switches to it while the page footer
     * renders, so that footer formulas see the row of the last printed section, and swaps back
     * afterwards.
     */
    private int savedRowPosition;

    /**
     * Raised when a band or section requests a page-number reset after itself; beginPage then
     * calls applyPageNumberReset, which clears it. recordTransaction saves it in
     * RenderState.wrapped so that a rollback also undoes a reset request.
     */
    private boolean groupFlag;

    /**
     * Null for a main report; for a subreport it is the renderer that hosts it, used by isPageFull
     * and scaleImage to look at the parent's page.
     */
    private final ReportRenderer<?> parentRenderer;

    /**
     * Height reserved for the page footer, computed by computeFooterHeight, and subtracted from
     * the printable height to give lastPageNumber.
     */
    private int footerHeight;

    /**
     * True when the suppression of the page footer area, or of one of its sections, depends on a
     * formula with a later evaluation time. renderBand then recomputes the footer height after
     * each section, because the space left for the body can change while the page fills.
     */
    private boolean hasConditionalFooter;

    /**
     * Chart placeholders registered through addChart; replaceCharts converts them, then recurses
     * into the subreports.
     */
    private transient ArrayList charts;

    /**
     * Copy of groupFlag taken by onSectionStart, so that undoSection can drop a reset request
     * raised by a section that is rolled back.
     */
    private transient boolean savedGroupFlag = false;

    /**
     * Horizontal distance from one column to the next, column width plus gap. computePageWidths
     * falls back to the body width when this sum is not positive.
     */
    private transient int columnStep;

    private transient int columnWidth;

    /**
     * Left edge of the current column relative to the body; getColumnIndex divides it by
     * columnStep, so with a step of 3000, a columnX of 6000 gives column 2.
     */
    private transient int columnX;

    /**
     * y where the current row of columns began; -1 while no column row is open. renderSection
     * opens a row the first time a column-laid section renders.
     */
    private transient int columnTopY;

    /**
     * Greatest y any column of the current row has reached; -1 while none. A new row of columns,
     * or the next non-column band, starts below it.
     */
    private transient int columnBottomY;

    private transient int bodyWidth;

    /**
     * savedColumnX to savedX hold the column row that restoreSavedState leaves when a non-column
     * band interrupts it. restoreSavedRowState returns to that row if the band printed nothing.
     * renderSection sets savedColumnX to -1 after a visible underlay, which blocks that return.
     */
    private transient int savedColumnX;

    private transient int savedColumnTopY;

    private transient int savedColumnBottomY;

    private transient int savedY;

    private transient int savedX;

    /**
     * Raised by abortAndWait or by a stopped fetch. In a subreport, beginPage then throws
     * PageLimitException, which ends that renderer's run; renderSubreport treats a stopped
     * subreport as skipped.
     */
    private transient boolean engineStopped;

    /**
     * Tells whether the total page count is known. getPageOfText throws FieldValueException until
     * it is set. prepareLayout sets it at once for subreports, and runTrigger sets it for the main
     * report after the last row.
     */
    private transient boolean dataReady;

    /**
     * Total page count of the current numbering run. It starts at 1, runTrigger sets it to
     * zoomFactor - printOffset, and getPageOfText prints it as the total.
     */
    private transient int pageOffset;

    /**
     * Pending page-dependent values. applyPageNumberReset resolves them, and undoSection removes
     * those added since drillDownItemsMark when a section is rolled back.
     */
    private ArrayList<FieldValueException> drillDownItems;

    /**
     * Size of drillDownItems when the current section started laying out; -1 until a section has
     * set it, in which case undoSection removes nothing.
     */
    private int drillDownItemsMark = -1;

    /**
     * Set through setUsingTotalPages, which also tells the output that total pages are used.
     */
    private boolean usesTotalPages;

    /**
     * Incremented with every finished page, group footer and detail row.
     */
    private transient int signalCount;

    /**
     * Group tree node index of the group header that has just rendered, or -1 when none is
     * pending. Before a body section draws, layoutSection opens the tree nodes up to this index
     * and then clears it.
     */
    private transient int lastGroupLevel;

    /**
     * True only while repeatGroupHeaders runs its loop, so code that renders those headers can
     * tell a repeat from a first print.
     */
    private transient boolean inSectionFlush;

    /**
     * Set while the footer of a group renders whose header repeats but whose footer does not;
     * repeatGroupHeaders then leaves out the innermost open level on the page the footer continues
     * to.
     */
    private transient boolean skipLastGroupHeader;

    /**
     * Enabled from compatibility level 8. renderSections then restarts spanning lines of
     * region-type-28 sections at y 0 after a page break, instead of leaving their start unset.
     */
    private transient boolean resetDetailLines;

    /**
     * Snapshot taken by layoutSection before each section, which undoSection restores when that
     * section is rolled back.
     */
    private transient RenderState sectionState;

    private boolean pageFlag = true;

    /**
     * Placements of line and box elements that span several sections. They are saved into and
     * restored from RenderState snapshots together with the formula context.
     */
    private transient TransactionList transactions;

    /**
     * Reset by beginPage; subclasses write the watermark of the page into it through
     * prepareWaterMark and drawWaterMark.
     */
    final MemoryStream waterMarkStream = new MemoryStream();

    /**
     * Per-page scratch stream, reset by beginPage; drawBean writes the border and hyperlink of
     * JavaBean elements into it.
     */
    MemoryStream auxStream = new MemoryStream();

    /**
     * Vertical position in the page body: 0 at the top of each page, then advanced by every
     * rendered section.
     */
    private transient int currentY;

    private transient int currentX;

    /**
     * offsetX and offsetY place a subreport inside the parent page, margins included;
     * configureSubreport sets them and getGraphics translates drawing by them.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Width of the subreport element, set by configureSubreport; layoutSection uses it as the
     * section width for non-column sections of a subreport.
     */
    int subreportWidth;

    private transient GroupTree groupTree;

    /**
     * Drilldown instance read from the "instance" property in applyDrillDown.
     */
    int instanceNumber;

    /**
     * Drilldown group read in applyDrillDown and decremented by one for main reports.
     */
    private transient int groupIndex;

    /**
     * Offset of the group level on running the drilldown.
     */
    int drillDownGroupOffset;

    /**
     * Drilldown criteria stored as " AND ( criteria ) " so that it can be appended to another
     * filter; empty when no drilldown applies.
     */
    String filterSuffix = "";

    /**
     * Index of the group tree node the next group header will use. It is incremented per rendered
     * header, saved in RenderState.currentColumn and restored on rollback.
     */
    private transient int groupTreePosition;

    /**
     * Group tree node count when the current section started; undoSection truncates the tree back
     * to it.
     */
    private transient int groupTreeMark;

    /**
     * Set by renderRows once the row source has no further row.
     */
    private boolean afterLast;

    transient Statement statement;

    /** Layout parts for the different footers and headers */
    private transient RenderItem[] areas;

    /**
     * The page, report and detail bands are picked out of areas by prepareLayout according to the
     * area type of each group.
     */
    private transient RenderNode pageHeaderBand;

    private transient RenderNode pageFooterBand;

    private transient RenderNode reportHeaderBand;

    private transient RenderNode reportFooterBand;

    private transient RenderNode detailBand;

    /**
     * Section renderers of all bands in a fixed order: page header, page footer, report header,
     * report footer, group headers, group footers, detail. renderSections walks this list to draw
     * spanning lines.
     */
    private transient SectionRenderer[] allRows;

    /**
     * Records where underlay sections end, per band; alignToLastPoint moves the next band below
     * such a point. It is reset for every page and before the page footer.
     */
    private transient ElementPointTracker areaLayout;

    /**
     * Listeners fired with 1 when a page header flush ends and with 2 when a page is about to be
     * written; renderBand adds one for bands placed at the bottom of the page.
     */
    private transient ProgressListenerSet progressListeners;

    /**
     * Built once by getWaterMarkBand and reused for every page.
     */
    private RenderNode waterMarkBand;

    /**
     * Only used to pick the font color of the watermark texts.
     */
    private Random random = new Random();

    /**
     * True when the report has a positive column width and multi-column layout is on; computed in
     * run().
     */
    transient boolean multiColumn;

    /**
     * One snapshot per group level from baseLevel on, taken by closeGroupsUpTo just before the
     * group header. checkGroupRestart restores one when a kept-together group has to move to the
     * next page; the slots below baseLevel stay null.
     */
    private transient RenderState[] groupTransactions;

    /**
     * Snapshot taken at the start of a kept-together band or of a band placed at the bottom of the
     * page, so that the whole band can be rolled back and laid out again.
     */
    private transient RenderState pageTransaction;

    /**
     * Set by renderBand when a kept-together area starts below the top of the body. If the page
     * ends before the band is complete, checkGroupRestart restores pageTransaction and returns a
     * RenderException with level 0, and the band is laid out again on the new page.
     */
    private transient boolean needsNewPage;

    /**
     * Reset to 0 by layoutSection whenever a section starts its first part.
     */
    transient int splitOffset;

    /**
     * Connection or fetch error of this subreport, recorded in fetchReportData. renderSubreport
     * rethrows it when an instance is rendered, which turns into the error placeholder.
     */
    private transient ReportException subreportError;

    private transient Element currentElement = null;

    /**
     * Subreport element that currently hosts this renderer; isPageFull reads the type of its
     * parent section.
     */
    private transient Subreport subreportParent;

    /** Helper for painting JavaBeans. */
    private transient MemoryStream beanStream = null;

    /**
     * Prompt values of the last subreport instance; promptsChanged compares the current values
     * against them to decide whether data must be fetched again.
     */
    private Object[] promptValues;

    /** Current section in a rendering process. */
    transient Section currentSection;

    /**
     * Renderer of the section being laid out; restoreTransaction rolls it back together with
     * currentSection.
     */
    private transient SectionRenderer currentRender;

    /**
     * Current group in a rendering process.
     */
    private transient Group currentGroup;

    /** Helper to create a facturX XMP stream. */
    protected transient FacturWriter facturWriter;

    /**
     * Shared by all renderers and set by the configuration listener below; checkErrorLimit stops
     * the main report when the engine has collected more errors than this.
     */
    private static int maxErrors;

    /**
     * Set by renderRows when any group uses hierarchical grouping; bands are then indented per row
     * by applyGroupOffset, and their section width shrinks by the indent.
     */
    private boolean hierarchical;

    /**
     * First group index of the report body: 2 for a main report, whose first two groups hold the
     * page and report area pairs, and 1 for a subreport.
     */
    private final int baseLevel;

    /**
     * Group level of the innermost open group, kept by closeGroupsUpTo and closeGroupsFrom and
     * restored from RenderState.columnCount. renderRows uses it to know which headers to render
     * again after a restart.
     */
    private int currentLevel;

    /**
     * Guards getTimeZone, so the client time zone is looked up only once per renderer even when it
     * resolves to null.
     */
    private transient boolean timeZoneResolved;

    private transient TimeZone timeZone;

    private final ReportDataHandler dataHandler = new ReportDataHandler(this);

    /**
     * Evaluated once by runTrigger after the last row, or after a page limit was reached.
     */
    private Trigger trigger;

    private transient boolean rightToLeft;

    /**
     * Reports rendering progress and completion to the job queue.
     */
    private final QueueState queueState = new QueueState();

    /**
     * Created on first use by getFetchCache.
     */
    private transient FetchCache fetchCache;

    private transient ReportCacheKey cacheKey;

    static {
        // The listener recomputes maxErrors whenever either key changes: tolerating errors lifts
        // the limit to Integer.MAX_VALUE, otherwise the configured maximum applies.
        new ConfigValues(new ConfigKey[] { ConfigKey.MAXIMUM_ERRORS, ConfigKey.TOLERATE_ERRORS }) {
            protected void changed() {
                if ((Boolean)get(ConfigKey.TOLERATE_ERRORS)) {
                    ReportRenderer.maxErrors = Integer.MAX_VALUE;
                } else {
                    ReportRenderer.maxErrors = (Integer)get(ConfigKey.MAXIMUM_ERRORS);
                }
            }
        };
    }

    private static final ConfigValue<Integer> stopAfterPage = new ConfigValue<>(ConfigKey.STOP_AFTER_PAGE);

    /**
     * Each time the setting is set, the value is also registered as the allowed state of the
     * "timezone" key parameter, so that report keys follow the setting.
     */
    private static final ConfigValue<Boolean> useClientTimezone = new ConfigValue<Boolean>(ConfigKey.USE_CLIENT_TIMEZONE) {
        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
            super.setValue(strValue);
            ReportKeyUtils.addAllowedKeyParameter("timezone", get());
        }
    };

    /**
     * Gates layout behavior: level 8 and above restarts detail lines at the top of the next page,
     * level 9 and above evaluates formulas before reading data, and level 10 and above enables
     * isLayoutV10.
     */
    private static final ConfigValue<Integer> compatibilityLevel = new ConfigValue<>(ConfigKey.COMPATIBILITY_LEVEL);

    /**
     * Creates a renderer for a main report.
     */
    protected ReportRenderer() {
        this((FormulaOptions)null);
    }

    /**
     * Creates a renderer for a main report with the given formula options.
     */
    protected ReportRenderer(FormulaOptions formulaOptions) {
        super(null, formulaOptions);
        // A main report's body starts at group 2 because groups 0 and 1 hold the page and report
        // area pairs.
        this.baseLevel = 2;
        parentRenderer = null;
        charts = new ArrayList();
    }

    /**
     * Creates a renderer for a subreport.
     *
     * @param parent of this report
     */
    protected ReportRenderer(T parent) {
        // A subreport shares the parent's formula options and always builds its own Engine here;
        // main reports get theirs through init instead.
        super(parent, parent.formulaOptions);
        this.baseLevel = 1;
        this.parentRenderer = parent;
        setEngine(new Engine(this));
        charts = new ArrayList();
    }

    /**
     * Binds a renderer created for a main report to its engine. Child renderers get their engine
     * from the parent constructor instead.
     *
     * @param engine the engine of the report
     */
    protected void init(Engine engine) {
        setEngine(engine);
    }

    /**
     * Binds a renderer created for a main report to its engine, the same as {@link #init(Engine)}.
     *
     * @param engine the engine of the report
     */
    protected void initEngine(Engine engine) {
        init(engine);
    }

    /**
     * Starts a reader that fetches the rows of a result set in the background while this report is rendered. The
     * reader runs as sub thread of the rendering of this report.
     *
     * @param reader the reader of the result set
     */
    public void registerResultSetReader(com.inet.report.rowsource.ResultSetReader reader) {
        // The reader runs as a sub thread with a session bound to this renderer, so it can fill
        // rows while the report is laid out.
        ThreadPool.DEFAULT.startSubThread(reader, new RenderSession(this));
    }

    /* Special start method to control the queue use. */
    public final void runAsync(Runnable runnable) {
        // A main report started outside the thread pool is queued as a job; subreports, and calls
        // made from a pool thread, start at once as sub threads bound to this renderer.
        if (isMainReport() && !ThreadPool.DEFAULT.isPoolThread()) {
            JobManager.instance().submitJob(new RenderJob(runnable, this));
        } else {
            ThreadPool.DEFAULT.startSubThread(runnable, new RenderSession(this));
        }
    }

    /**
     * Shutdown rendering system.
     */
    public static void shutdown() {
        ThreadPool.DEFAULT.shutdown();
    }

    /**
     * Returns true while repeated group headers are rendered.
     *
     * @return true or false
     */
    public boolean isInSectionFlush() {
        return inSectionFlush;
    }

    /**
     * Create a transaction state. Each renderer can decide what structure is needed by it.
     *
     * @return the transaction
     */
    protected abstract RenderState createTransaction();

    /**
     * Provide evaluation for an element.
     *
     * @param element which needs value
     * @param e previous field value exception of element
     * @return the value or null if text is needed
     * @throws ReportException if evaluation fails
     */
    protected Object evaluateElement(Element element, FieldValueException e) throws ReportException {
        // The default returns null, which tells the caller to fall back to the element's text;
        // subclasses override it to supply a value.
        return null;
    }

    /**
     * Save the current engine status into the given state so that it can be restored later.
     */
    final void recordTransaction(RenderState state) {
        // The snapshot fields are reused under other names: lineCount holds the page,
        // currentColumn the group tree position, lineStart the node count, rowCount the signal
        // count, currentLine the group number, lineEnd the row position, wrapped the reset request
        // and pageIndex the y. needsLayout marks the snapshot live until clearTransaction.
        state.needsLayout = true;
        state.lineCount = zoomFactor;
        state.currentColumn = groupTreePosition;
        state.lineStart = groupTree.getNodeCount();
        state.rowCount = signalCount;
        state.currentLine = dataHandler.getCurrentGroupNumber();
        state.lineEnd = dataHandler.getRowPosition();
        state.wrapped = groupFlag;
        // True when the snapshot was taken right at the top of the body; checkGroupRestart does
        // not move such a group again, since it could not start any higher on the next page.
        state.finished = currentY == rowCount;
        state.pageIndex = currentY;
        transactions.save(state);
        // The formula context and the line placements are saved as well, so running totals and
        // open lines roll back in step with the position.
        getFormulaContext().save(state.formulaContext);
        saveTransaction(state);
    }

    /**
     * Save current state.
     *
     * @param state to save additional information to
     */
    protected abstract void saveTransaction(RenderState state);

    /**
     * Restore the engine state saved with <code>recordTransaction</code>. This is only possible on the same page.
     */
    private final void restoreTransaction(RenderState state) throws ReportException {
        // A snapshot holds positions on one page only; once zoomFactor has moved on, restoring
        // would place content on a page that is already written, so it fails hard.
        if (state.lineCount != zoomFactor) {
            throw new RuntimeException("Transactions cannot be restored after page has been finished.");
        }

        // The subclass may refuse a restore; the state is then left as it is and rendering carries
        // on.
        if (!canRestore()) {
            BaseUtils.info("Restore not allowed... Continue...");
            return;
        }

        // The section that is partly drawn is undone first, before the counters it was built with
        // are reset.
        currentSection.rollback(this, currentRender);

        signalCount = state.rowCount;
        dataHandler.setCurrentGroupNumber(state.currentLine);
        if (hasGroupTree()) {
            groupTreePosition = state.currentColumn;
            // Nodes opened after the snapshot are cut off so that the headers rendered again can
            // open them anew.
            if (groupTree.getNodeCount() > state.lineStart) {
                groupTree.truncate(state.lineStart);
            }
        }
        dataHandler.setRowPosition(state.lineEnd);
        groupFlag = state.wrapped;
        currentY = state.pageIndex;
        transactions.restore(state);

        getFormulaContext().restore(state.formulaContext);

        restoreState(state);

        // Only the group snapshots get a columnCount in run(); for a snapshot whose columnCount
        // stays below baseLevel, such as pageTransaction, currentLevel is left unchanged.
        if (state.columnCount >= baseLevel) {
            currentLevel = state.columnCount;
        }
    }

    /**
     * Check if current state allows restore.
     *
     * @return true if restore allowed
     */
    protected abstract boolean canRestore();

    /**
     * Restore render specific state.
     *
     * @param state filled by {@link #saveTransaction(RenderState)}
     */
    protected abstract void restoreState(RenderState state);

    /**
     * Cancel a transaction.
     */
    final void clearTransaction(RenderState state) {
        // A cleared snapshot is ignored by checkGroupRestart, so a group whose footer has already
        // printed is never moved.
        state.needsLayout = false;
    }

    /**
     * Create a new renderer of the same kind.
     *
     * @return new renderer, not null
     */
    protected abstract @Nonnull ReportRenderer createChildEngine();

    public boolean hasGroupTree() {
        return getDataHandler().hasGroupTree();
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * Applies the drilldown parameters. The groups above the drilldown group are removed.
     *
     * @param properties the drilldown parameters
     */
    void applyDrillDown(Properties properties) {
        BaseUtils.info("Execute DrillDown: " + properties);

        // Integer.valueOf throws NumberFormatException when the property is missing or not
        // numeric, which stops the drilldown before anything is changed.
        instanceNumber = Integer.valueOf(properties.getProperty("instance")).intValue();
        groupIndex = Integer.valueOf(properties.getProperty("group")).intValue();
        // The field value is one less for a main report; the range check below uses the
        // undecremented value.
        if (isMainReport()) {
            groupIndex--;
        }

        // When the report ignores filtering, record selection is deferred to after the fetch.
        if (getReportProperties().isIgnoreFiltering()) {
            dataHandler.setFilterLater(true);
        }

        // A fresh record selection formula of type 1 replaces any existing one when none is
        // present or filtering is deferred; in both cases the drilldown criteria alone are used
        // below.
        if (getRecordSelection() == null || dataHandler.getFilterLater()) {
            setRecordSelection(new FormulaField(this));
            getRecordSelection().setFormulaType(1);
        }
        getRecordSelection().name = "Record_Selection";

        // Add drilldown SF (drilldown group criteria)
        try {
            // The criteria are decoded and wrapped in parentheses, so they combine safely with
            // another condition.
            String sf = properties.getProperty("sf");
            if (sf != null) {
                sf = " ( " + ReportKeyFactory.decode(sf) + " ) ";
                filterSuffix = " AND " + sf;

                // Without a usable existing selection formula, the criteria become the whole
                // filter; otherwise both are combined, for a formula "{a} > 1" giving "({a} > 1\n
                // ) AND  ( criteria ) ".
                if (getRecordSelection().getFormula() == null || getRecordSelection().getFormula().trim().length() == 0
                        || getReportProperties().isIgnoreFiltering()) {
                    getEngine().setSF(sf);
                } else {
                    StringBuilder buf = new StringBuilder();
                    buf.append('(');
                    buf.append(getRecordSelection().getFormula());
                    buf.append("\n ) AND ");
                    buf.append(sf);
                    getEngine().setSF(buf.toString());
                }
            }
        } catch (Exception e) {
            // Any error while building the filter is only logged; the group list below is still
            // cut down.
            BaseUtils.printStackTrace(e);
        }

        Group[] groups = getGroups();
        // A local variable that shadows the field: the undecremented group index taken from the
        // property.
        int groupIndex = Integer.parseInt(properties.getProperty("group"));
        if (groupIndex < 0 || groupIndex >= groups.length) {
            throw new IllegalArgumentException("Drilldown parameter 'group' is out of range: " + groupIndex);
        }
        // add is the number of leading non-body groups that are kept: two when the standard area
        // layout puts the page and report pairs first, otherwise one.
        int add = usesStandardAreaLayout() ? 2 : 1;
        // Example: with 6 groups, group 4 and the standard layout, add is 2, the offset is 2, and
        // the new list holds groups 0, 1, 4 and 5.
        drillDownGroupOffset = groupIndex - add;
        // create a new group list without the groups above the drilldown group
        int newGroupListLen = groups.length - groupIndex + add;

        // Cross references are dropped before the list changes and re-established on the new list,
        // so that no group still points at a removed group.
        for (int i = 0; i < groups.length; i++) {
            groups[i].resetReferences();
        }

        Group[] newGroups = new Group[newGroupListLen];
        int n = 0;
        newGroups[n++] = groups[0];
        if (usesStandardAreaLayout()) {
            newGroups[n++] = groups[1];
        }
        for (int i = groupIndex; i < groups.length; i++) {
            newGroups[n++] = groups[i];
        }
        setGroups(newGroups);
        for (int i = 0; i < newGroups.length; i++) {
            newGroups[i].setReferences();
        }
    }

    /**
     * Checks whether no group below the given group index has a group field.
     */
    public boolean hasNoFieldsBelow(int index) {
        // Any sort field also counts as a field below, so the result is true only when neither
        // group fields nor sort fields follow the given index.
        boolean none = true;
        for (int i = index + 1; (getGroups() != null) && (i < getGroups().length); i++) {
            if (getGroups()[i].getField() != null) {
                none = false;
            }
        }
        if (none && sortFields != null && sortFields.length != 0) {
            none = false;
        }
        return none;
    }

    /**
     * Return if the row source is finished
     *
     * @return true: row source is at last.
     */
    public boolean isAfterLast() {
        return afterLast;
    }

    /**
     * Evaluates the value of a formula field.
     *
     * @param fd The field to get the value from
     * @param a Optional referenced field
     * @return The value of the field
     * @throws ReportException thrown on error while evaluate the value
     */
    Object evaluateField(FormulaField fd, Field a) throws ReportException {
        // Evaluation time 0 returns the cached value; the field itself stored as its own cached
        // value means nothing is cached yet, so the formula is evaluated.
        int t = fd.getEvaluationTime(true);
        if (t == 0 && fd.getCachedValue() != fd) {
            return fd.getCachedValue();
        }
        // For evaluation time 1, precomputed per-row values are indexed by the row position minus
        // one; a position outside the array gives null rather than an error.
        if (t == 1 && fd.getRowValues() != null) {
            Object[] values = fd.getRowValues();
            int row = getDataHandler().getRowPosition() - 1;
            if (row < 0 || row >= values.length) {
                return null;
            }
            return values[row];
        }
        return fd.evaluate(a, null);
    }

    /**
     * Get the current localized text for displaying 'Page of'
     *
     * @return the current text
     * @throws FieldValueException if the total page count is not known yet
     */
    public String getPageOfText() {
        // The text needs the total page count, which is known only after the last row; the
        // exception lets the caller retry on a later pass.
        if (!isDataReady()) {
            throw new FieldValueException(this);
        }

        NumberFormat format = NumberFormat.getNumberInstance(locale);
        FormatFactory.setZeroDigit(format, locale, getNumeralLanguage());

        // Shows the page within the current numbering run against its total: after a reset at page
        // 3 (printOffset 3), page 5 reads as page 2.
        return ReportingServerPlugin.MSG.getMsg(locale, "PageOf", new Object[] { format.format(zoomFactor - printOffset),
                format.format(getPageOffset()) });
    }

    /**
     * Returns the field type for the symbolic prefix of the field name.
     */
    public static int fieldTypeOf(String fieldName) {
        // Null or empty names give -1. A name without a known prefix character gives 14, which
        // findField and findFieldByType treat as a database field name used as it is.
        if (fieldName != null && fieldName.length() != 0) {
            switch (fieldName.charAt(0)) {
            case '#':
                return 11;
            case '%':
                return 17;
            case '?':
                return 16;
            case '@':
                return 13;
            default:
                return 14;
            }
        }
        return -1;
    }

    /**
     * Find a field by name.
     *
     * @param fatalError true, if a missing field will trigger an exception
     * @param fieldName name of the field incl. symbolic prefix
     * @return the field
     * @throws ReportException may thrown if field not found if fatalError is true
     */
    public Field findField(boolean fatalError, String fieldName) throws ReportException {
        if (fieldName == null || fieldName.length() == 0) {
            return null;
        }
        int type = fieldTypeOf(fieldName);
        // The prefix character is stripped except for database fields, which have none.
        String name = type == 14 ? fieldName : fieldName.substring(1);
        // The lookup itself is not fatal, so the error raised here names the stripped field and
        // its type.
        Field field = findFieldByType(false, type, name);
        if (field == null && fatalError) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.FieldNotFound, name, Field.typeNameOf(type));
        }
        return field;
    }

    /**
     * Find a field with given name by type.
     *
     * @param fatalError true, if a missing field will trigger an exception
     * @param type of the looked for field
     * @param name without symbolic prefix
     * @return the field
     * @throws ReportException may thrown if field not found if fatalError is true
     */
    Field findFieldByType(boolean fatalError, int type, String name) throws ReportException {
        if (name == null || name.length() == 0) {
            return null;
        }
        Field[] fields = null;
        switch (type) {
        case 11:
            // A leading prefix is stripped again in each case, so callers may pass the name with
            // or without it.
            if (name.startsWith("#")) {
                name = name.substring(1);
            }
            fields = summaryFields;
            break;
        case 13:
            if (name.startsWith("@")) {
                name = name.substring(1);
            }
            fields = formulaFields;
            break;
        case 14:
            // A database field with a non-zero alias index stands for another entry: the index is
            // 1-based, so alias index 3 returns element 2.
            DatabaseField dbfield = getDatabaseFieldList().get(name);
            if (dbfield != null && dbfield.aliasIndex != 0) {
                return getDatabaseFieldList().elementAt(dbfield.aliasIndex - 1);
            }
            // Database fields never raise an error here; a missing one gives null even when
            // fatalError is set.
            return dbfield;
        case 16:
            if (name.startsWith("?")) {
                name = name.substring(1);
            }
            fields = getPromptFields();
            break;
        case 17:
            if (name.startsWith("%")) {
                name = name.substring(1);
            }
            fields = sqlFields;
            break;
        default:
            break;
        }

        // Names match without regard to case, and the first match wins; for an unknown type the
        // array stays null and the result is null.
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (name.equalsIgnoreCase(field.name)) {
                    return field;
                }
            }
            if (fatalError) {
                Object[] args = new Object[] { name, Field.typeNameOf(type) };
                throw ReportExceptionFactory.createReportException(ReportErrorCode.FieldNotFound, args);
            }
        }
        return null;
    }

    /**
     * Looks for a summary field of type specified by parameters
     *
     * @param fatalError true, if a missing field will trigger an exception
     * @param summaryOperation Summary operation number
     * @param summaryField Name of the field that is summarized
     * @param summaryField2nd Name of a second field that is used for summarized fields
     * @param groupField Field name of the group that generates the summary
     * @param sectionPositioning Position of the section that generates the summary
     * @param nthCalculation The nth value which is queried.
     * @return The summary field if found in the internal summary field list, else null
     * @throws ReportException may thrown if field not found if fatalError is true
     */
    public Field findSummaryField(boolean fatalError, int summaryOperation, String summaryField, String summaryField2nd, String groupField,
            int sectionPositioning, int nthCalculation) throws ReportException {
        // The field arguments may carry a prefix; it selects the field type and is stripped from
        // the name before lookup.
        int parmType = fieldTypeOf(summaryField);
        if (parmType != 14) {
            summaryField = summaryField.substring(1);
        }
        Field labelField = findFieldByType(fatalError, parmType, summaryField);
        // A prompt field that is not patched is returned directly instead of a summary, so the
        // caller gets the prompt itself.
        if (parmType == 16 && labelField != null && !((PromptField)labelField).patched) {
            return findFieldByType(fatalError, parmType, summaryField);
        }
        int parmType2nd = 0;
        if (summaryField2nd != null) {
            parmType2nd = fieldTypeOf(summaryField2nd);
            if (parmType2nd != 14) {
                summaryField2nd = summaryField2nd.substring(1);
            }
            Field field2nd = findFieldByType(fatalError, parmType2nd, summaryField2nd);
            if (parmType2nd == 16 && field2nd != null && !((PromptField)field2nd).patched) {
                return findFieldByType(fatalError, parmType2nd, summaryField2nd);
            }
        }
        int parmType3rd = 0;
        if (groupField != null) {
            parmType3rd = fieldTypeOf(groupField);
            if (parmType3rd != 14) {
                groupField = groupField.substring(1);
            }
        }
        // A summary matches when operation and nth value agree, its first field agrees by name and
        // type, and its second field agrees whenever both sides give one. Its group must also
        // match: no group requires no groupField; a group needs both group fields absent, or equal
        // by name and type together with the same section position. The first such summary is
        // returned.
        for (int i = 0; summaryFields != null && i < summaryFields.length; i++) {
            SummaryField summary = summaryFields[i];
            if (summaryOperation == summary.summaryOperation && summary.getSummaryNth() == nthCalculation) {
                Field summField1st = summary.getField();
                Field summField2nd = summary.getField2nd();
                if (summField1st != null && summaryField.equalsIgnoreCase(summField1st.name) && summField1st.type == parmType
                        && (summField2nd == null || summaryField2nd == null
                                || summaryField2nd.equalsIgnoreCase(summField2nd.name) && summField2nd.type == parmType2nd)) {
                    Group summaryGroup = summary.getGroup();
                    if (summaryGroup == null) {
                        if (groupField == null) {
                            return summary;
                        }
                    } else {
                        Field groupF = summaryGroup.getField();
                        if (groupField == null && groupF == null) {
                            return summary;
                        }
                        if (groupField != null && groupF != null && summaryGroup.getSectionWillBePrinted() == sectionPositioning
                                && groupField.equalsIgnoreCase(groupF.name) && groupF.type == parmType3rd) {
                            return summary;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts the rendering of the report asynchronously.
     *
     * @throws ReportException Rendering Exception
     */
    public final void startRendering() throws ReportException {
        // If the renderer cannot be handed to the pool, the output is stopped with the message,
        // the renderer is marked finished and threads waiting on the engine are woken before the
        // error is rethrown.
        try {
            BaseUtils.info("engineThreadPool.start(this)");
            runAsync(this);
        } catch (Throwable ex) {
            Engine engine = getEngine();
            DocumentOutput ro = engine.documentOutput;
            if (ro != null) {
                ro.stop(StringFunctions.getUserFriendlyErrorMessage(ex));
            }
            engine.documentOutput = null;
            setFinished(true);
            engine.finishRendering();
            synchronized (engine) {
                engine.notify();
            }
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }

    /**
     * Ensure that all group tree nodes from the current length up to the specified position are created.
     *
     * @param toSize the final size
     */
    final void ensureGroupTreeNodes(int toSize) {
        // Opens every missing node from the current count through toSize inclusive: with 3 nodes
        // and toSize 5, nodes 3, 4 and 5 open on the current page at the current y plus the top
        // margin.
        for (int n = groupTree.getNodeCount(); n <= toSize; n++) {
            groupTree.openNode(n, zoomFactor, currentY + getReportProperties().getMarginTop(),
                    lastPageNumber + getReportProperties().getMarginTop());
            onGroupTreeNodeAdded(groupTree.getNode(n));
        }
    }

    /**
     * This will be called after a new group node was added to the tree.
     *
     * @param node the new added node
     */
    protected void onGroupTreeNodeAdded(GroupTreeNode node) {
        // implemented by subclass
    }

    /**
     * Called after a group tree node was closed.
     */
    protected void onGroupInstanceEnd() {
        // implemented by subclass
    }

    /**
     * Do all the data fetching for the report and its subreports.
     *
     * @throws ReportException
     */
    void fetchReportData() throws ReportException {
        if (isOnDemand()) {
            BaseUtils.info("Fetch data for ondemand report " + getSummaryInfo().getReportTitle());
        } else {
            BaseUtils.info("Fetch data for mainreport " + getEngine().getReportFile());
        }

        ReportDataHandler d = getDataHandler();
        try {
            d.resetSummaryData();
            // The last-value cache stays off while rows are read and summaries computed; the
            // finally block turns it on again even when the fetch fails.
            d.setUseLastValueCache(false);
            DatabaseTables tables = getDatabaseTables();
            Datasource datasource = tables.getDatasource(0);

            // From compatibility level 9, formulas that run before reading are evaluated and their
            // variables stored before any row is fetched.
            if (compatibilityLevel.get() >= 9) {
                d.evaluateBeforeReading();
                d.storeVariables();
            }
            // Rows supplied up front: sort, compute summaries, and when summaries exist sort again
            // with summary data and recompute, because the second sort can depend on those
            // summaries. Group selection runs last, then the summaries go into the group tree.
            if (d.getOriginalRowSource() != null && d.getDatabaseColumns() != null) {
                // rowsource is already provided
                datasource.setDataFactory(new Database());
                d.sortRowSource(false);
                d.calcSummaryFields();
                if (d.hasSummaryData()) {
                    d.sortRowSource(true);
                    d.calcSummaryFields();
                }
                d.filterGroupSelection(getGroupSelection());
                d.writeSummaryInGroupTree();

                if (CoreDataSupport.isActive(getEngine())) {
                    DatabaseCore.apply(this);
                }
            } else if (hasUsedPrompts() && (!datasource.getDataSourceConfigurationName().isEmpty() || !datasource.isDefaultConnection())
                    && tables.getTableCount() != 0) {
                datasource.getConnection();

                tables.disposeUnused(0);

                d.fetchData(tables, datasource);
                d.sortRowSource(false);
                d.calcSummaryFields();
                if (d.hasSummaryData()) {
                    d.sortRowSource(true);
                    d.calcSummaryFields();
                }
                d.filterGroupSelection(getGroupSelection());
                d.writeSummaryInGroupTree();

                datasource.getDataFactory();
            } else {
                BaseUtils.info("No datasource name or no database request required");
                // Engine has no report data - the rowSource must be an empty ArrayRowSource
                d.setFilterLater(true);
                ArrayRowSource as = new ArrayRowSource();
                d.setOriginalRowSource(as);
                d.setRowSource(as);
                datasource.setDataFactory(new Database());
                if (hasUsedPrompts()) {
                    throw ReportExceptionFactory.createReportException(ReportErrorCode.stopRendering_noDataSet);
                }
                // Only a main report without data is flagged as having no data to the queue.
                getQueueState().setNoData(isMainReport());
                d.sortRowSource(true);
            }

            // Subreports are prepared here but mostly fetched later, per instance, in
            // renderSubreport. Supplied rows are kept as they are, a named datasource only
            // connects, setData rows are read once and filtered per instance, and the rest get an
            // empty row set.
            if (subReports != null) {
                for (int n = 0; n < subReports.size(); n++) {
                    ReportRenderer subr = subReports.get(n);

                    BaseUtils.info("Fetch data for subreport" + subr.reportId + " " + subr.getSummaryInfo().getReportTitle());

                    ReportDataHandler sd = subr.getDataHandler();
                    subr.setReportDate(getReportDate());
                    subr.getSummaryInfo().setLastSaved(getSummaryInfo().getLastSaved());

                    DatabaseTables sTables = subr.getDatabaseTables();
                    Datasource sDataSource = sTables.getDatasource(0);
                    if (sd.getOriginalRowSource() != null && sd.getDatabaseColumns() != null) {
                        // rowsource is already provided
                        subr.usesOwnData = true;
                        sDataSource.setDataFactory(new Database());
                    } else if (sTables.getDatasourceCount() != 0 && sDataSource.getDataSourceConfigurationName().length() != 0) {
                        try {
                            sTables.connect();
                        } catch (ReportException e) {
                            // A connection or fetch failure is stored in subreportError instead of
                            // stopping the main report; renderSubreport rethrows it for each
                            // instance, which turns it into the error placeholder.
                            subr.subreportError = e;
                        }
                    } else if (sTables.getTableCount() != 0 && sDataSource.resolveDataFactory(false) instanceof DatabaseSetData) {
                        // rows handed in with setData: read once, each instance selects its rows from them
                        try {
                            sd.setFilterLater(true);
                            sd.fetchData(sTables, sDataSource);
                        } catch (ReportException e) {
                            subr.subreportError = e;
                        }
                    } else {
                        BaseUtils.info("No datasource name for sub-report.");
                        subr.usesOwnData = true;
                        ArrayRowSource as = new ArrayRowSource();
                        sd.setOriginalRowSource(as);
                        sd.setRowSource(as);
                        sDataSource.setDataFactory(new Database());
                    }
                }
            }

            // Release Resultsets
            if (!(d.getRowSource() instanceof SerializedRowSource)) {
                Database.releaseResultSets(tables);
            }
        } catch (FetchStoppedException e) {
            // A fetch stopped by the engine ends this method without an error; run() carries on
            // with the data read so far.
            BaseUtils.error("Data fetching procedure was broken because the engine was stopped.");
            return;
        } catch (OutOfMemoryError e) {
            // The out-of-memory error is wrapped with the report id so that the failing report can
            // be identified.
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError("prepareAndFetchData():" + reportId, e);
        } finally {
            d.setUseLastValueCache(true);
        }
    }

    /**
     * Renders the report. Called by the thread pool after <code>startRendering</code>.
     *
     * @see ReportRenderer#startRendering()
     */
    @Override
    public synchronized void run() {
        // run() holds this renderer's monitor for the whole rendering. For a subreport, the thread
        // can only enter once the parent has called s.wait() in renderSubreport, and hands control
        // back through notify() and wait() in renderPage.
        Engine engine = getEngine();
        int startAtColumnNumber;

        try {
            try {
                if (isMainReport() && BaseUtils.isWarning()) {
                    long qStart = queueState.getQueuedTime();
                    // The queued time is in nanoseconds; the difference is turned into
                    // milliseconds, and a warning is logged above 5 seconds, for example "queue
                    // for 7 seconds" at 7400 ms. A queued time of 0 means the report never went
                    // through the queue.
                    long diff = (System.nanoTime() - qStart) / 1000000L;
                    if (qStart != 0L && diff > 5000L) {
                        BaseUtils.warning("Report has been in queue for " + diff / 1000L + " seconds. Currently "
                                + ThreadPool.DEFAULT.getMainQueueSize() + " reports are in the queue.");
                    }
                }

                int stopAfter = stopAfterPage.get();
                if (stopAfter < 0) {
                    stopAfter = 0;
                }
                // flags of -1 applies no limit; 0 applies the configured limit; any other value is
                // combined with the configured limit by taking the smaller, so flags 50 with a
                // configured 20 stops after page 20. A configured 0 leaves flags as it is.
                switch (flags) {
                case -1:
                    break;
                case 0:
                    engine.stopAfterPage(stopAfter);
                    break;
                default:
                    if (stopAfter != 0) {
                        engine.stopAfterPage(Math.min(flags, stopAfter));
                    }
                    break;
                }

                // Collects the content height of each page written; for subreports, the parent
                // reads it in renderSubreport.
                rowIndexes = new IntList();
                if (engine.documentOutput != null) {
                    pages = engine.documentOutput;
                    // For cached output, the cache key is kept so callers can find the cached
                    // result.
                    if (pages instanceof CachedOutput) {
                        cacheKey = ((CachedOutput)pages).getKey();
                    }
                } else {
                    engine.documentOutput = pages = new MemoryOutput();
                }
                // The wrapper notifies threads waiting on the engine after each added page, so a
                // viewer can show pages while later ones are still being laid out.
                if (isMainReport()) {
                    // Create additional layer to get notifications of a new written page.
                    pages = new DelegatingOutput(pages) {
                        @Override
                        public void addPage(byte[] data) throws IllegalStateException {
                            synchronized (ReportRenderer.this.getEngine()) {
                                super.addPage(data);
                                ReportRenderer.this.getEngine().notify();
                            }
                        }
                    };

                    // Translation and right-to-left mirroring change texts, positions and margins,
                    // so they run before prepareLayout builds the bands and before data is
                    // fetched.
                    applyTranslations();

                    initRenderer();

                    prepareLayout();
                    engine.documentPageCount = 0;
                    fetchReportData();
                } else {
                    // run of sub report
                    engine.lastError = null;
                    pages.clear();
                }

                // The first group header uses node 1 when the tree has an extra root, otherwise
                // node 0.
                groupTreePosition = dataHandler.groupTreeHasAdditionalRoot() ? 1 : 0;
                lastGroupLevel = -1;

                // beginPage increments zoomFactor, so the first page becomes page 1.
                zoomFactor = 0;
                dataHandler.setCurrentGroupNumber(1);
                engineStopped = false;

                multiColumn = getReportProperties().columnWidth > 0 && getReportProperties().multiColumn;

                dataHandler.setRowPosition(0);
                // Moves the row source onto its first row; later rows are only advanced at the
                // bottom of the loop in renderRows.
                dataHandler.getRowSource().next();

                initAreas();
                initializeOutput();
                computePageWidths();

                startAtColumnNumber = baseLevel;

                // Slots below baseLevel stay null because those groups hold the page and report
                // areas, which are never restarted.
                groupTransactions = new RenderState[getGroups().length];
                for (int i = startAtColumnNumber; i < groupTransactions.length; i++) {
                    groupTransactions[i] = createTransaction();
                    groupTransactions[i].columnCount = i;
                    groupTransactions[i].currentColumn = groupTreePosition;
                }

                currentLevel = startAtColumnNumber;
                pageTransaction = createTransaction();

                // With no rows and suppression on, every area is suppressed; the loop skips null
                // slots until as many areas as the engine reports have been found.
                if (getReportProperties().isSuppressIfNoRows() && dataHandler.getRowCount() == 0) {
                    int size = engine.getAreaCount();
                    int i = 0;
                    while (size > 0) {
                        Area area = engine.getArea(i);
                        if (area != null) {
                            area.setSuppress(true);
                            --size;
                        }
                        ++i;
                    }
                }

                BaseUtils.debugMemory("beforeRendering");

                // render first page
                renderRowPage();

                // render rest of the pages from the report body
                renderRows();

                BaseUtils.debugMemory("afterRendering");

                // The row source is placed on its last row so the report footer sees the values of
                // the final record.
                dataHandler.getRowSource().last();

                renderBand(reportFooterBand);
                // A flush can still be pending when every band after the report header was hidden;
                // it renders the page header and deferred sections before the page closes.
                if (flushPending) {
                    flushDeferred();
                }

                // Check for rolling back the last page (so no empty pages are possible)
                if (!pageFinished) {
                    // A page beyond the first that has no body content and no column started is
                    // dropped, and each group tree node is moved back to the previous page;
                    // otherwise the open page is written as the last one.
                    if (zoomFactor != 1 && currentY <= rowCount && currentX <= 0) {
                        zoomFactor--;
                        for (int n = 0; n < groupTree.getLength(); n++) {
                            groupTree.getNode(n).setLastPage(zoomFactor);
                        }
                    } else {
                        needsNewPage = false;
                        nextColumnOrPage(false, false, false, false);
                    }
                }
                // The trigger runs after the last page, once the total page count is known.
                runTrigger();
            } catch (PageLimitException e) {
                // Reaching the page limit is not an error: the trigger still runs, the row source
                // is closed and the output is marked as cut off.
                runTrigger();
                if (dataHandler.getRowSource() != null) {
                    dataHandler.getRowSource().close();
                }
                pages.setPageLimitExceeded();
            } catch (Throwable t) {
                // The exception is stored in the engine for later request.
                try {
                    // Only the first error is kept, so a follow-on failure does not hide the
                    // cause.
                    if (engine.lastError == null) {
                        engine.lastError = t;
                    }
                    BaseUtils.printStackTrace(t);
                    engine.setErrorMsg(StringFunctions.getUserFriendlyErrorMessage(t));
                } catch (Throwable st) {
                    // ignore follow-on-errors
                }
            }
        } finally {
            // never leave this code without setting finished flag and signal waiting threads.
            setFinished(true);
            if (isMainReport()) {
                Engine engine_ = getEngine();
                // The page count is stored even after an error, so callers see how far rendering
                // got.
                engine_.documentPageCount = zoomFactor;

                Accumulator.incPageCount(zoomFactor);

                // stop all subreports
                if (subReports != null) {
                    for (int i = 0; i < subReports.size(); i++) {
                        ReportRenderer subr = subReports.get(i);
                        if (!subr.isFinished() && subr.pages != null) {
                            subr.abortAndWait();
                        }
                    }
                }

                // On error the serialized exception replaces the result; otherwise finishRendering
                // renders the body, and an error raised there is recorded but still followed by
                // finishOutput.
                if (engine.lastError != null) {
                    ReportException re = ReportExceptionFactory.createReportExceptionWithCause(engine.lastError);
                    pages.setErrorData(IOFunctions.serialize(re));
                } else {
                    try {
                        finishRendering();
                    } catch (Throwable t) {
                        BaseUtils.printStackTrace(t);
                        if (engine.lastError == null) {
                            engine.lastError = t;
                        }
                    }
                    BaseUtils.info("engine isFinish");
                    finishOutput(true);
                }
                // Threads waiting on finishLock are woken before the queue is told that the
                // renderer is finished. The general engine notifyAll comes last, after
                // finishRendering.
                synchronized (engine_.lock) {
                    engine_.lock.notify();
                }

                // signal to queuemanager that the renderer is finished
                queueState.signalFinished(true);

                synchronized (engine_) {
                    engine_.finishRendering();
                    engine_.notifyAll();
                }
            } else {
                // A subreport wakes its parent, which waits in renderSubreport, and counts its end
                // as one signal in the parent.
                queueState.signalFinished(false);
                synchronized (this) {
                    ((ReportRenderer<?>)getParentRenderer()).signalCount++;
                    notify();
                }
            }
        }
    }

    private void runTrigger() {
        // A null value means the trigger has not run yet, so it is evaluated only once. The total
        // page count is published first so the formula can use it; evaluation errors are logged
        // and give null.
        if (trigger != null && trigger.getValue() == null) {
            setPageOffset(zoomFactor - printOffset);
            setDataReady(true);
            FormulaField triggerFormula = trigger.getFormula();
            Object value;
            if (triggerFormula != null) {
                try {
                    value = triggerFormula.evaluate((Field)null, (Object)null);
                } catch (ReportException e) {
                    // just take null on error
                    value = null;
                    BaseUtils.error(e);
                }
            } else {
                value = null;
            }
            trigger.setResult(value);
        }
    }

    void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    /**
     * Stores the error or an empty group tree in the output.
     *
     * @param saveGroupTree true, to store an empty group tree if none is set
     */
    protected void finishOutput(boolean saveGroupTree) {
        // A renderer that never got an output writes nothing. The engine lock makes the error or
        // the empty group tree visible to readers atomically.
        if (pages == null) {
            return;
        }
        Engine engine = getEngine();
        synchronized (engine) {
            if (engine.lastError != null) {
                ReportException re = ReportExceptionFactory.createReportExceptionWithCause(engine.lastError);
                pages.setErrorData(IOFunctions.serialize(re));
            } else if (saveGroupTree && pages.getGroupTree() == null) {
                pages.setGroupTree(EMPTY_BYTES);
            }
        }
    }

    /**
     * Run over all rows
     */
    private void renderRows() throws ReportException, Exception {
        try {
            // Node 0 spans the whole report; a drilldown engine does not open it.
            if (hasGroupTree() && !getEngine().isDrillDownEngine()) {
                groupTree.openNode(0, zoomFactor, currentY, lastPageNumber + getReportProperties().getMarginTop());
            }

            for (int i = 0; i < getGroupCount(); i++) {
                if (getGroup(i).getHierarchicalGrouping()) {
                    hierarchical = true;
                    break;
                }
            }

            if (hierarchical) {
                int groups = getGroupCount();
                Group[] groupArray = new Group[groups];
                for (int i = 0; i < groups; i++) {
                    groupArray[i] = getGroup(i);
                }

                // Hierarchical indents add up from the outer to the inner groups for each row:
                // group indents of 0, 300 and 200 on a row become 0, 300 and 500. A group without
                // indents gets an array once an outer group has indented that row.
                for (int i = 0; i < dataHandler.getRowCount(); i++) {
                    int c = 0; // accumulated indent
                    for (int g = 0; g < groups; g++) {
                        Group cg = groupArray[g];
                        if (cg.indents != null) {
                            c += cg.indents[i];
                            cg.indents[i] = c;
                        } else if (c > 0) {
                            cg.indents = new int[dataHandler.getRowCount()];
                            cg.indents[i] = c;
                        }
                    }
                }
            }

            int rows = dataHandler.getRowCount();
            dataHandler.setCurrentGroupNumber(0);

            // -1 when no FacturX writer is set; otherwise the writer's grouping mode decides when
            // rows are reported below.
            int groupCommand = facturWriter != null ? facturWriter.dataGroup() : -1;
            int rowPositionOld = -1;
            int currentXOld = -1;
            int currentYOld = -1;
            int pageOld = -1;

            RowSource rowSource = dataHandler.getRowSource();
            // The row source holds one byte per row giving the group level that changes before
            // that row, with 0 for no change; rows beyond the stored marks count as a change at
            // level 1.
            int streamLength = rowSource.getGroupChangeMarksLength();

            do {
                int rowPosition = dataHandler.getRowPosition();
                // The mark of the current row; a positive value opens headers from that level
                // inward. With baseLevel 2 and mark 2, headers from group 3 on are rendered.
                int groupNumber = rowPosition - 1 < streamLength ? (int)rowSource.getGroupChangeMarksElement(rowPosition - 1) : 1;

                boolean done = false;
                // A RenderException comes from checkGroupRestart after a group snapshot was
                // restored on a new page. groupNumber is then rebuilt from the restored level, so
                // that group's headers render again: currentLevel 3 with baseLevel 2 gives
                // groupNumber 2.
                while (!done) {
                    try {
                        if (groupNumber > 0) {
                            dataHandler.setCurrentGroupNumber(dataHandler.getCurrentGroupNumber() + 1);
                            closeGroupsUpTo(baseLevel + groupNumber - 1);
                        }
                        renderDetail();
                        rowPosition = dataHandler.getRowPosition();
                        // The next row's mark decides which footers close now; after the last row
                        // the default 1 closes every body group.
                        byte nextGroupNumber = rowPosition < streamLength ? rowSource.getGroupChangeMarksElement(rowPosition) : (byte)1;
                        if (nextGroupNumber > 0) {
                            closeGroupsFrom(baseLevel + nextGroupNumber - 1);
                        }
                        done = true;
                    } catch (RenderException e) {
                        groupNumber = currentLevel - baseLevel + 1;
                    }
                    // Progress is the row position over the row count plus one, so it stays below
                    // 1 until the loop ends.
                    queueState.setProgress(RenderPhase.RENDERING, (float)rowPosition / (rows + 1));
                }

                // The FacturX writer is told about a new row when there are no group marks at all,
                // or when the position or page moved and the row advanced, either for each detail
                // or only on a group change, depending on the writer's grouping mode.
                if (facturWriter != null && (streamLength == 0 || (currentXOld != currentX || currentYOld != currentY || pageOld != zoomFactor)
                        && (groupCommand == 0 && streamLength > 0 && rowPositionOld < rowPosition
                                || groupCommand > 0 && groupNumber > 0 && rowPositionOld < rowPosition))) {
                    facturWriter.nextRow();
                    rowPositionOld = rowPosition;
                    currentXOld = currentX;
                    currentYOld = currentY;
                    pageOld = zoomFactor;
                }
            } while (rowSource.next());
            afterLast = true;

            // Outside drilldown, the root node closes at the paper height on the last page and the
            // method ends here.
            if (hasGroupTree() && !getEngine().isDrillDownEngine()) {
                groupTree.closeNode(0, zoomFactor, getReportProperties().getPaperHeight());
                return;
            }
            // A tree holding only an empty root gets it opened and closed at zero, so the output
            // has a valid tree.
            if (groupTree.getLength() == 1 && groupTree.isNodeEmpty(0)) {
                groupTree.openNode(0, 0, 0, 0);
                groupTree.closeNode(0, 0, 0);
            }
        } catch (OutOfMemoryError e) {
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError("mainLoop:" + reportId, e);
        }
    }

    private final int countRowsInGroup(int group) {
        int ret = 0;
        // The 0-based group index becomes the 1-based level used in the marks. Rows are counted
        // backwards from the current row while their mark is 0 or a deeper level: with marks 1, 0,
        // 3, 0, row position 4 and group index 1, the rows at index 3, 2 and 1 count, giving 3.
        group++;

        if (dataHandler.getRowSource().getGroupChangeMarksLength() == 0) {
            // Without group marks, every group is treated as holding one row.
            return 1;
        }
        for (int i = dataHandler.getRowPosition() - 1; i >= 0; i--) {
            byte c = dataHandler.getRowSource().getGroupChangeMarksElement(i);
            if (c == 0 || c > group) {
                ret++;
            } else {
                break;
            }
        }

        return ret;
    }

    private final boolean needsGroupBreak(Group group, int groupIndex) {
        // keepTogetherRows 0 never breaks, a negative value always breaks, and a positive N breaks
        // while fewer than N rows of the group have printed; N 3 with 2 rows counted breaks.
        int actual = group.keepTogetherRows;
        if (actual == 0) {
            return false;
        } else if (actual < 0) {
            return true;
        }
        return actual > countRowsInGroup(groupIndex - baseLevel);
    }

    /**
     * Renders the group headers starting with the given group level.
     */
    private void closeGroupsUpTo(int groupIndex) throws ReportException, RenderException {
        // The last group entry is the detail area, so only group levels before it get headers.
        int groupCount = getGroups().length - 1;
        for (int i = groupIndex; i < groupCount; i++) {
            RenderItem groupItem = areas[i];
            Group clg = groupItem.getGroup();
            currentGroup = clg;
            if (clg.getField() != null && clg.headerArea != null) {
                RenderState renderState = groupTransactions[i];
                // The snapshot is taken before the header, so a restart can redraw the header
                // together with its rows on the next page.
                recordTransaction(renderState);
                // hasOverflow stays false while the header itself renders; checkGroupRestart's
                // rule for a page without any finished detail or footer only applies once the
                // header is complete.
                renderState.hasOverflow = false;
                // The next inner area starts afresh under the new header.
                areas[i + 1].reset();
                renderBand(groupItem.getHeader());
                renderState.hasOverflow = true;
                if (hasGroupTree()) {
                    groupTreePosition++;
                }
            }
            currentLevel = i + 1;
        }
    }

    /**
     * Repeats the group headers of the open groups on a new page.
     */
    protected void repeatGroupHeaders(int rowStartIndex, int rowEndIndex, boolean pageIsFull) throws ReportException {
        // Called by flushDeferred with the pending-flush flag: the first page's deferred flush
        // repeats nothing, because no group is open yet.
        if (pageIsFull) {
            return;
        }
        // The innermost open level is left out while a footer that is not repeated continues on
        // this page.
        if (skipLastGroupHeader) {
            rowEndIndex--;
        }
        inSectionFlush = true;
        for (int i = rowStartIndex; i < rowEndIndex; i++) {
            RenderItem item = areas[i];
            Group clg = item.getGroup();
            if (clg.repeatHeader && clg.getField() != null && clg.headerArea != null) {
                int rowOffset = currentY;
                try {
                    // Each repeated header may use the space left in the body, up to
                    // lastPageNumber.
                    renderFixedBand(item.getHeader(), lastPageNumber - currentY);
                } catch (RenderException e) {
                    throw ReportExceptionFactory.createReportExceptionWithCause(e);
                }
                // rowCount moves down by the header's height, so the repeated headers count as
                // part of the page top and isPageFull stays false until body rows follow.
                rowCount += currentY - rowOffset;
            }
        }
        inSectionFlush = false;
    }

    /**
     * Renders the group footers down to the given group level.
     */
    private void closeGroupsFrom(int groupIndex) throws ReportException, RenderException {
        int groupCount = getGroups().length - 1;
        // Footers close from the innermost group outward down to groupIndex; each loop pass lowers
        // groupCount first, so the detail entry at the end is skipped.
        while (groupCount-- > groupIndex) {
            RenderItem item = areas[groupCount];
            Group clg = item.getGroup();
            currentGroup = clg;

            if (clg.getField() != null && clg.footerArea != null) {
                if (clg.repeatHeader && !clg.repeatFooter) {
                    skipLastGroupHeader = true;
                }
                renderBand(item.getFooter());
                skipLastGroupHeader = false;
                if (hasGroupTree()) {
                    // The node index was saved in the group snapshot before the header, so each
                    // footer closes its own node.
                    int column = groupTransactions[groupCount].currentColumn;
                    if (column < groupTree.getLength()) {
                        ensureGroupTreeNodes(column);
                        groupTree.closeNode(column, zoomFactor, currentY + getReportProperties().getMarginTop());
                        // remember that next section starts a new group instance
                        onGroupInstanceEnd();
                        lastGroupLevel = -1;
                    } else if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Group tree node lost. pos=" + column + " len=" + groupTree.getLength());
                    }
                }
                // Counts one signal per footer; checkGroupRestart uses a signal count of 0 to
                // detect a page that holds only headers.
                signalCount++;

                if (clg.keepTogetherRows != 0) {
                    // Once the footer has printed, the group's snapshot is cleared, so it can no
                    // longer be restarted.
                    clearTransaction(groupTransactions[groupCount]);
                }
            }
            // After the footer, the open level drops to this group's index.
            currentLevel = groupCount;
        }
    }

    /**
     * Render details
     */
    private void renderDetail() throws Exception {
        renderBand(detailBand);
        signalCount++;
    }

    /**
     * Setup all the areas for the first run.
     *
     * @throws ReportException Rendering Exception
     */
    private void prepareLayout() throws ReportException {
        // One RenderItem per group; null groups leave a null slot.
        areas = new RenderItem[getGroups().length];
        for (int i = 0; i < areas.length; i++) {
            Group g = getGroups()[i];
            if (g == null) {
                continue;
            }
            RenderItem currentRuntimeArea = areas[i] = new RenderItem(g);

            switch (g.getAreaType()) {
            case 24:
                pageHeaderBand = currentRuntimeArea.getHeader();
                pageFooterBand = currentRuntimeArea.getFooter();
                break;
            case 27:
                reportHeaderBand = currentRuntimeArea.getHeader();
                reportFooterBand = currentRuntimeArea.getFooter();
                break;
            case 33:
                detailBand = currentRuntimeArea.getHeader();
                break;
            default:
                break;
            }
        }

        ArrayList rows = new ArrayList();
        if (pageHeaderBand != null) {
            pageHeaderBand.addSectionsTo(rows);
            pageFooterBand.addSectionsTo(rows);
        }
        reportHeaderBand.addSectionsTo(rows);
        reportFooterBand.addSectionsTo(rows);

        // min skips the leading non-body groups and the loop ends before the last entry, the
        // detail area, which is added separately below.
        int min = usesStandardAreaLayout() ? 2 : 1;
        for (int i = min; i < areas.length - 1; i++) {
            areas[i].getHeader().addSectionsTo(rows);
        }
        for (int i = min; i < areas.length - 1; i++) {
            areas[i].getFooter().addSectionsTo(rows);
        }

        detailBand.addSectionsTo(rows);

        allRows = (SectionRenderer[])rows.toArray(new SectionRenderer[rows.size()]);

        areaLayout = new ElementPointTracker(areas);
        progressListeners = new ProgressListenerSet();

        resetDetailLines = compatibilityLevel.get() >= 8;

        ArrayList sections = getSections();
        for (int s = 0, len = sections.size(); s < len; s++) {
            Section sec = (Section)sections.get(s);
            List elements = sec.getElementList();
            for (int i = 0, eLen = elements.size(); i < eLen; i++) {
                Element e = (Element)elements.get(i);
                // Texts without paragraphs get an empty one, and texts are normalized. Lines and
                // boxes without an end section end in their own section. Cross-tab description
                // elements are made relative to the cross-tab, with the change listener off so the
                // shift is not reported as an edit.
                switch (e.regionType) {
                case 35:
                    Text t = (Text)e;
                    if (t.paragraphs.length == 0) {
                        Paragraph p = t.addParagraph();
                        p.addTextPart("");
                    }
                    t.normalize(isMainReport());
                    break;
                case 37:
                case 38:
                    AbstractLineElement le = (AbstractLineElement)e;
                    if (le.getEndSection() == null) {
                        le.setEndSection(sec);
                    }
                    break;
                case 49:
                    CrossTab crossTabElement = (CrossTab)e;
                    // adjust the position of the cross-tab descriptive elements so we can work with absolute coordinates later on
                    Element[] crossTabElements = crossTabElement.getDescriptionSection().getElements();
                    for (int j = 0; j < crossTabElements.length; j++) {
                        crossTabElements[j].x -= crossTabElement.x;
                        crossTabElements[j].y -= crossTabElement.y;
                        if (crossTabElements[j] instanceof AbstractLineElement) {
                            AbstractLineElement lineElement = (AbstractLineElement)crossTabElements[j];
                            lineElement.setX2(lineElement.getX2() - crossTabElement.x);
                            lineElement.setY2(lineElement.getY2() - crossTabElement.y);
                        }
                    }
                    crossTabElement.getChangeListener().setEnabled(false);
                    break;
                default:
                    break;
                }
            }
        }
        sectionState = new RenderState();
        transactions = new TransactionList();
        // Subreports have their page totals from the start; a main report gets them from
        // runTrigger.
        dataReady = isSubreport();
        pageOffset = 1;

        // Subreports are prepared once here, together with the main report, before any data is
        // fetched.
        if (subReports != null) {
            for (int n = 0; n < subReports.size(); n++) {
                ReportRenderer r = subReports.get(n);
                r.initRenderer();
                r.prepareLayout();
            }
        }
    }

    protected void initRenderer() throws ReportException {
        // implemented by subclass
    }

    /**
     * Setup the output.
     */
    protected abstract void initializeOutput() throws ReportException;

    /** Render whole body in one loop. */
    protected abstract void renderBody() throws ReportException;

    private void applyTranslations() throws ReportException {
        Translations trans = getTranslations();
        ResourceBundle localization = EngineSettings.getTranslationBundle(this);

        // Without a translation bundle, no text is translated and no right-to-left mirroring
        // happens.
        if (localization == null) {
            return;
        }

        boolean useParagraph = trans == null ? false : trans.isUseParagraph();

        new Translator(getEngine()).translate(localization, useParagraph);
        applyRightToLeft(localization);
    }

    // flip the layout for right to left languages
    private final void applyRightToLeft(ResourceBundle localization) throws ReportException {
        // Mirroring only applies when the bundle's locale is written right to left.
        rightToLeft = ComponentOrientation.getOrientation(localization.getLocale()) == ComponentOrientation.RIGHT_TO_LEFT;
        if (!rightToLeft) {
            return;
        }
        ReportProperties rp = getReportProperties();

        ArrayList sections = getSections();
        for (int s = 0, len = sections.size(); s < len; s++) {
            Section section = (Section)sections.get(s);
            int width;
            // Column sections mirror within the column width, the others within the body width
            // between the margins.
            if (isColumnLayout(section.getParent())) {
                width = columnWidth;
            } else {
                width = rp.getPaperWidth() - rp.getMarginLeft() - rp.getMarginRight();
            }
            List elements = section.getElementList();
            for (int i = 0, eLen = elements.size(); i < eLen; i++) {
                Element e = (Element)elements.get(i);
                switch (e.regionType) {
                case 37:
                case 38:
                    AbstractLineElement le = (AbstractLineElement)e;
                    int x2 = le.getX2();
                    // Lines and boxes swap their mirrored end points; other elements become width
                    // - x - elementWidth, so x 1000 and width 2000 in a body 10000 wide become
                    // 7000.
                    le.setX2(width - le.x);
                    le.x = width - x2;
                    break;
                default:
                    e.x = width - e.x - e.getWidth();
                    break;
                }

                switch (e.regionType) {
                case 35:
                    Text t = (Text)e;
                    for (int j = 0; j < t.getParagraphCount(); j++) {
                        Paragraph p = t.getParagraph(j);
                        // Text paragraphs are always realigned; field elements only when their
                        // value type is 11, since mapHorizontalAlign leaves other types as they
                        // are.
                        p.setHorAlign(mapHorizontalAlign(p.getHorAlign(), 11));
                    }
                    break;
                case 36:
                    FieldElement f = (FieldElement)e;
                    f.setHorAlign(mapHorizontalAlign(f.getHorAlign(), f.getField().getValueType()));
                    break;
                case 39:
                    Subreport sub = (Subreport)e;
                    ReportRenderer subEngine = sub.getEngine().renderer;
                    // Each subreport is mirrored in its own frame: the element width as paper
                    // width with zero side margins.
                    subEngine.getReportProperties().setPaperWidth(sub.getWidth());
                    subEngine.getReportProperties().setMarginLeft(0);
                    subEngine.getReportProperties().setMarginRight(0);
                    subEngine.applyRightToLeft(localization);
                    break;
                default:
                    break;
                }
            }
        }
        // The page margins swap last, after all elements were mirrored against the old margins.
        int margin = rp.getMarginLeft();
        rp.setMarginLeft(rp.getMarginRight());
        rp.setMarginRight(margin);
    }

    /* Switch an alignment to the opposite side. Only for RTL. */
    private int mapHorizontalAlign(int horAlign, int valueType) {
        // Alignment 0 or 1 becomes 3 and 3 becomes 1; every other value, and every value type
        // other than 11, is returned unchanged.
        if (valueType == 11) {
            switch (horAlign) {
            case 0:
            case 1:
                return 3;
            case 3:
                return 1;
            default:
                break;
            }
        }
        return horAlign;
    }

    /**
     * Return true if current document is translated to RTL.
     *
     * @return true for RTL languages
     */
    protected boolean isRightToLeft() {
        return rightToLeft;
    }

    boolean isVisible(Region region) {
        // A drilldown engine uses the drilldown-specific suppression instead of the normal one.
        if (getEngine().isDrillDownEngine()) {
            return !region.isSuppressedInDrillDown(this);
        }
        return !region.isSuppressed(this);
    }

    /**
     * Ends the rendering and releases the data of this report and its subreports.
     */
    final void finishRendering() throws ReportException {
        try {
            // Work is only done for report id 0, a renderer with output, or one with drill-down
            // items; the finally block releases the data in every case.
            if (reportId == 0 || hasPages() || drillDownItems != null) {
                if (subReports != null) {
                    for (int i = 0; i < subReports.size(); i++) {
                        subReports.get(i).finishRendering();
                    }
                }

                renderBody();

                try {
                    if (dataHandler.getRowSource() != null) {
                        Engine engine = getEngine();
                        int rows = dataHandler.getRowSource().getRowCount();
                        // -1 marks an unset record count; later renderers add their row counts to
                        // it.
                        if (engine.recordCount == -1) {
                            engine.recordCount = rows;
                        } else {
                            engine.recordCount += rows;
                        }
                    }
                } catch (NullPointerException npe) {
                    BaseUtils.printStackTrace(npe);
                }
            }
        } finally {
            // Row sources, columns and result sets are dropped here because no further instance of
            // this report is rendered.
            subReports = null;

            // Release SQL and Data - they are no longer needed
            dataHandler.setRowSource(null);
            dataHandler.setOriginalRowSource(null);
            dataHandler.setDatabaseColumns(null);
            Database.releaseResultSets(getDatabaseTables());
        }
    }

    private final boolean hasEvaluationTime(FormulaField fd) {
        try {
            // An evaluation time that cannot be determined counts as none.
            return fd != null && fd.getEvaluationTime(true) > 0;
        } catch (ReportException e) {
            return false;
        }
    }

    /**
     * Compute the height of the page footer band.
     */
    private final void computeFooterHeight() {
        footerHeight = 0;
        hasConditionalFooter = false;
        if (pageFooterBand != null) {
            Area area = pageFooterBand.getArea();
            area.prepare();
            if (hasEvaluationTime(area.suppressFormula)) {
                hasConditionalFooter = true;
            }
            if (isVisible(area)) {
                int bottom = 0;
                for (int i = 0; i < pageFooterBand.getSectionCount(); i++) {
                    SectionRenderer r = pageFooterBand.getSectionRenderer(i);
                    Section section = r.getSection();
                    if (hasEvaluationTime(section.suppressFormula) || hasEvaluationTime(section.getUnderlayFollowFormula())) {
                        hasConditionalFooter = true;
                    }

                    if (isVisible(section)) {
                        if (r.isUnderlay()) {
                            // Underlay sections do not add height; they only push the bottom down:
                            // sections of 300, an underlay of 500 and then 200 give max(500, 800)
                            // = 800.
                            bottom = Math.max(bottom, footerHeight + section.getHeight());
                        } else {
                            footerHeight += section.getHeight();
                        }
                    }
                }
                footerHeight = Math.max(footerHeight, bottom);
            }
        }

        int realPaperHeight;
        // When both are true, the page has no height limit.
        if (isSubreport() && isMainReport()) {
            realPaperHeight = Integer.MAX_VALUE;
        } else {
            ReportProperties rp = getReportProperties();
            realPaperHeight = rp.getPaperHeight() - rp.getMarginTop() - rp.getMarginBottom();
        }

        // The body ends where the footer begins: a paper height of 16838, margins of 1000 each and
        // a footer of 800 give 14038.
        lastPageNumber = realPaperHeight - footerHeight;
    }

    /**
     * Compute the body width and the column widths.
     */
    private final void computePageWidths() {
        bodyWidth = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft()
                - getReportProperties().getMarginRight();
        columnWidth = getReportProperties().columnWidth;
        columnStep = columnWidth + getReportProperties().columnGap;

        // A non-positive step would break column arithmetic, so the whole body width becomes one
        // step.
        if (columnStep <= 0) {
            columnStep = bodyWidth;
        }
    }

    /**
     * Write last data and metadata for current page and create a new page.
     *
     * @throws ReportException
     */
    protected abstract void writePage(boolean incPageNum) throws ReportException;

    /**
     * Finishes the current page: renders the page footer and writes the page.
     *
     * @param incPageNum true, if this is not the last page and a new one will started.
     * @param restart true, to start the next page
     */
    private final void renderPage(boolean incPageNum, boolean restart) throws ReportException, RenderException {
        // Do not write an already finished page
        if (pageFinished) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.PageAlreadyFinished);
        }

        if (isMainReport()) {
            // The error limit is checked once per main page, before the page is written.
            checkErrorLimit();
        }

        RenderException re = null;

        // decide whether a group needs to be written on this page, or on the next page
        if (canRestart) {
            // The restart decision is made before the page is written; the exception is thrown
            // only at the end, after the next page has started, so renderRows lays the group out
            // again there.
            re = checkGroupRestart();
        }

        progressListeners.fire(2);

        // restore row position now because all group break detection for this page is done
        int swapRowPosition = dataHandler.getRowPosition();
        dataHandler.setRowPosition(savedRowPosition);

        // Unless the page footer itself uses the column layout, any open column row is left first.
        if ((pageFooterBand != null && isColumnLayout(pageFooterBand.getArea()) ? 1 : 0) == 0) {
            restoreSavedState();
        }

        if (!isMainReport()) {
            // A subreport page ends where its content ended instead of at a fixed footer position.
            lastPageNumber = currentY;
        }

        // Lines spanning non-column sections are drawn down to the end of the body before the
        // footer covers the area below.
        renderSections(false, false);

        if (pageFooterBand != null) {
            areaLayout.reset();
            computeFooterHeight();
            // If the page header already reaches the footer area, no body fits, and the report
            // fails instead of looping over empty pages.
            if (rowCount >= lastPageNumber) {
                // footer starts before body
                Object[] args = new Object[0];
                throw ReportExceptionFactory.createReportException(ReportErrorCode.PageHF_toLarge, args);
            }
            if (!isSubreport()) {
                // A main report always places its footer at lastPageNumber, however much body was
                // printed.
                currentY = lastPageNumber;
            }

            renderFixedBand(pageFooterBand, footerHeight);
        } else {
            alignToLastPoint(reportHeaderBand);
        }

        if (LicenseKeyInfo.getCurrent().getWaterMark() != null && isMainReport()) {
            drawWaterMark(waterMarkStream);
        }

        writePage(incPageNum);

        dataHandler.setRowPosition(swapRowPosition);

        // The last page marks the renderer finished as soon as it is written.
        if (!incPageNum) {
            setFinished(true);
        }
        // A subreport hands over each page: it bumps the parent's signal count, wakes the parent
        // waiting in renderSubreport and sleeps until the parent asks for the next page or aborts
        // it.
        if (!isMainReport() && incPageNum) {
            // hand the page over to the parent renderer and wait until the next page is requested
            synchronized (this) {
                ((ReportRenderer<?>)getParentRenderer()).signalCount++;
                notify();
                try {
                    wait();
                } catch (InterruptedException e) {
                    // only if the subreport was aborted.
                }
            }
        }

        getEngine().documentPageCount = zoomFactor;

        pageFinished = true;

        if (restart) {
            renderRowPage();
        }

        if (re != null) {
            throw re;
        }
    }

    protected void checkErrorLimit() throws ReportException {
        EngineStatus status = getEngine().getStatus();
        int errorCount = status.getErrorCount();
        // Throws only when the count exceeds the limit; the last recorded error supplies the
        // message and cause.
        if (errorCount > maxErrors) {
            EngineError ee = status.getError(errorCount - 1);
            ReportException rex = ReportExceptionFactory.createReportException(ReportErrorCode.MaxError, maxErrors, ee.getMessage());
            rex.initCause(ee.getCause());
            throw rex;
        }
    }

    /**
     * Continues with the next column or page.
     *
     * @throws ReportException
     */
    private final void renderPageBreak(boolean columnBreak, boolean keepColumn) throws ReportException, RenderException {
        nextColumnOrPage(true, true, columnBreak, keepColumn);
    }

    /**
     * Moves to the next column, or finishes the page if no column is left.
     */
    private final void nextColumnOrPage(boolean incPageNum, boolean restart, boolean columnBreak, boolean keepColumn)
            throws ReportException, RenderException {
        // A column break moves to the next column unless fill-across is on with keepColumn, or the
        // column has not grown yet with keepColumn.
        if (columnBreak && (!keepColumn || !getReportProperties().fillAcross) && (!keepColumn || columnTopY != currentY)) {
            columnX += columnStep;
            // Checks whether one more column fits: step 3000, width 2800 and body 9000 allow a
            // move from x 3000 to 6000 (3000 + 3000 + 2800 = 8800), but not from 6000 (11800).
            if (currentX + columnStep + columnWidth > bodyWidth) {
                // Fill-across starts a new row of columns below the lowest column and breaks the
                // page only when that row would begin below the body.
                if (getReportProperties().fillAcross) {
                    columnBottomY = Math.max(columnBottomY, currentY);
                    currentY = columnTopY = columnBottomY;
                    columnX = 0;

                    boolean startPage = currentY > lastPageNumber;
                    renderSections(true, startPage);
                    if (hierarchical) {
                        applyGroupOffset();
                    } else {
                        currentX = 0;
                    }
                    if (startPage) {
                        renderPage(incPageNum, restart);
                    }
                } else {
                    renderSections(true, true);
                    renderPage(incPageNum, restart);
                }
                return;
            }
            // Moving to the next column: its column lines close, x moves right and y returns to
            // the top of the row.
            renderSections(true, false);
            currentX += columnStep;
            columnBottomY = Math.max(columnBottomY, currentY);
            currentY = columnTopY;
            return;
        }
        // A pending flush is done first, so the page header is on the page before it is written.
        if (flushPending) {
            flushDeferred();
        }
        // For a page break that is not a column break, column-laid spanning lines are finished
        // before the page ends.
        if (!columnBreak) {
            renderSections(true, true);
        }
        columnBottomY = Math.max(columnBottomY, currentY);
        renderPage(incPageNum, restart);
        if (hierarchical) {
            applyGroupOffset();
        }
    }

    protected void onColumnStart(int columnStep, int columnWidth, int bodyWidth) {
        // intended for overriding
    }

    /**
     * Called before skipping a row for multi column layout.
     */
    protected void onSectionSkipped() {
        // nothing to do
    }

    private RenderException checkGroupRestart() throws ReportException {
        // A kept-together group is rolled back if it started on this page and not at the top of
        // the body, and either has rows already or is still in its header on a page without any
        // finished detail or footer. The outermost such group wins.
        for (int i = usesStandardAreaLayout() ? 2 : 1; i < getGroups().length - 1; i++) {
            Group clg = getGroups()[i];
            RenderState rs = groupTransactions[i];
            if (rs.needsLayout && clg.getField() != null && clg.headerArea != null) {
                boolean groupOverflow = needsGroupBreak(clg, i);
                if (groupOverflow && rs.rowCount > 0 && !rs.finished && rs.lineCount == zoomFactor) {
                    return restartGroupsFrom(i);
                }
                if (groupOverflow && rs.hasOverflow && !rs.finished && signalCount == 0 && rs.lineCount == zoomFactor) {
                    return restartGroupsFrom(i);
                }
            }
        }

        // A kept-together band that did not finish on this page restores the page snapshot and
        // returns level 0, which renderBand catches to lay the band out again.
        if (needsNewPage) {
            needsNewPage = false;
            restoreTransaction(pageTransaction);
            return new RenderException(0);
        }
        return null;
    }

    /**
     * Draws the line and box elements that span over sections.
     */
    private void renderSections(boolean lastGroup, boolean lastPageRepeated) throws ReportException {
        // When moving to the next column, open lines restart at the top of the row; at a page end
        // the start stays -1 and is set when the next page flushes.
        int limitForPageHeight = lastGroup && !lastPageRepeated ? columnTopY : -1;

        for (SectionRenderer sectionRenderer : allRows) {
            Section currentRuntimeSection = sectionRenderer.getSection();
            // The first flag picks the column-laid sections when true and the others when false;
            // sections of region type 26 are never handled here.
            if (currentRuntimeSection.regionType != 26 && lastGroup == isColumnLayout(currentRuntimeSection)) {
                Iterator iter = transactions.placements(currentRuntimeSection);
                while (iter.hasNext()) {
                    LineElementPlacement box = (LineElementPlacement)iter.next();

                    AbstractLineElement linePlacement = box.getElement();
                    // A line that extends to the bottom of its section and has not started yet
                    // only gets its new start.
                    if (linePlacement.isExtendToBottomOfSectionWhenPrinting() && box.getStartY() < 0) {
                        box.setStartY(limitForPageHeight);
                        continue;
                    }

                    if (box.hasEnd()) {
                        // An end above the start means the end was not reached on this page, so
                        // the line runs to the body end; a section still waiting to be split keeps
                        // the line for its next part.
                        if (box.getEndY() < box.getStartY()) {
                            if (sectionRenderer.isSplitPending()) {
                                continue;
                            }
                            box.setEndY(lastPageNumber);
                        }
                        drawPlacement(box, linePlacement.x, box.getStartY(), linePlacement.getX2(), box.getEndY(), linePlacement);
                    } else {
                        drawPlacement(box, linePlacement.x, box.getStartY(), linePlacement.getX2(), lastPageNumber, linePlacement);
                    }

                    // Lines started in region-type-25 sections are removed after drawing and do
                    // not continue on the next page.
                    if (linePlacement.section.regionType == 25) {
                        iter.remove();
                        continue;
                    }
                    if (resetDetailLines && limitForPageHeight == -1 && linePlacement.section.regionType == 28) {
                        box.setStartY(0);
                    } else {
                        box.setStartY(limitForPageHeight);
                    }
                    box.setEndY(-1);
                }
            }
        }
    }

    private RenderException restartGroupsFrom(int groupIndex) throws ReportException {
        // The group's snapshot is restored, and it and every inner snapshot are cleared with a
        // column of -100 that matches no tree node, so none of them restarts again on the new
        // page.
        RenderException ret = new RenderException(groupIndex);
        restoreTransaction(groupTransactions[groupIndex]);
        for (int i = groupIndex; i < getGroups().length - 1; i++) {
            if (groupTransactions[i].needsLayout) {
                groupTransactions[i].needsLayout = false;
                groupTransactions[i].currentColumn = -100; // make sure the column is not compatible with any other
            }
        }
        skipLastGroupHeader = false;
        return ret;
    }

    protected void onPageStart() throws ReportException {
        // nothing to do
    }

    /**
     * Start a new empty page.
     */
    private final void beginPage() throws ReportException, PageLimitException, RenderException {
        // Resets all per-page state and increments the page number; it is called only through
        // renderRowPage and the page-limit path.
        areaLayout.reset();
        waterMarkStream.reset();
        pageBreakPending = false;

        // Reset finished page flag
        pageFinished = false;

        auxStream.reset();

        // top left corner
        currentY = 0;
        currentX = 0;
        columnX = 0;
        columnTopY = -1;
        columnBottomY = -1;

        if (isMainReport()) {
            // Once the page limit is reached, one more page carrying the limit message is written
            // and PageLimitException ends the main loop.
            if (flags != 0 && zoomFactor >= flags) {
                zoomFactor++;
                onPageStart();
                renderFixedBand(getPageLimitBand(), lastPageNumber + footerHeight);

                renderPage(false, false);
                throw new PageLimitException(ReportErrorCode.CancledByUser, Integer.valueOf(zoomFactor));
            }
        } else if (engineStopped) {
            throw new PageLimitException("", 0);
        }

        // A page-number reset requested on the previous page takes effect before the new page is
        // counted.
        if (groupFlag) {
            applyPageNumberReset(zoomFactor);
        }

        for (RenderItem area : areas) {
            area.reset();
        }

        zoomFactor++;

        // The footer height is recomputed per page, because its suppression formulas can give
        // another result on each page.
        computeFooterHeight();
        onPageStart();

        if (LicenseKeyInfo.getCurrent().getWaterMark() != null && isMainReport()) {
            prepareWaterMark(waterMarkStream);
        }
    }

    /**
     * Restarts the page numbering at the given page and resolves pending page numbers.
     *
     * @param pageNumber current page number
     */
    private void applyPageNumberReset(int pageNumber) {
        // Pending page values on or before the reset page are resolved to the page count of the
        // run that ends here; for later pages the value is adjusted to the new numbering. With
        // printOffset 2 and a reset at page 6, they resolve to 4.
        if (getDrillDownItems() != null) {
            int offset = pageNumber - printOffset;
            for (int i = 0; i < getDrillDownItems().size(); i++) {
                FieldValueException node = getDrillDownItems().get(i);
                if (node.resolvedPage == -1) {
                    if (node.getPage() <= pageNumber) {
                        node.resolvedPage = offset;
                    } else {
                        node.update(pageNumber);
                    }
                }
            }
        }
        printOffset = pageNumber;
        groupFlag = false;
    }

    /**
     * Renders the report header on the first page.
     */
    private final void renderPageFooter() throws ReportException, RenderException {
        int saveBodyBegin = lastPageNumber;
        RenderNode savePageFooterBand = pageFooterBand;
        // With the first page footer suppressed, the body of the first page extends over the
        // footer area.
        if (getReportProperties().suppressFirstPageFooter) {
            pageFooterBand = null;
            lastPageNumber += footerHeight;
        }
        RenderNode sa = pageHeaderBand;
        // The page header is switched off while the report header renders, so pages begun inside
        // the report header get none; it is rendered later by the deferred flush.
        pageHeaderBand = null;
        renderBand(reportHeaderBand);
        pageHeaderBand = sa;
        try {
            // A page break requested by the report header is done here when the body already has
            // content.
            if (pageBreakPending && !isSubreport() && currentY > rowCount && !pageFinished) {
                renderPageBreak(false, false);
                return;
            }
            // A report header that ran past the original body end forces a break when a page
            // header exists.
            if (currentY > saveBodyBegin && !pageFinished && sa != null) {
                renderPageBreak(false, false);
            }
        } finally {
            pageFooterBand = savePageFooterBand;
            computeFooterHeight();
        }
        // The page header of the first page is rendered below the report header, when the first
        // visible band calls deferIfNeeded.
        flushPending = true;
    }

    private void deferIfNeeded(RenderNode sa, boolean forceFlush) throws ReportException, RenderException {
        if (!flushPending) {
            return;
        }

        // A visible band, or a pending page break, forces the flush if any of its sections is
        // visible or breaks a page; otherwise its sections wait in the deferred list.
        if (forceFlush || pageBreakPending) {
            for (int i = 0; i < sa.getSectionCount(); i++) {
                SectionRenderer r = sa.getSectionRenderer(i);
                if (isVisible(r.getSection()) || r.isNewPageBefore() || r.isNewPageAfter()) {
                    flushDeferred();
                    return;
                }
            }
        }

        deferSections(sa);
    }

    private void deferSections(RenderNode sa) {
        if (deferredSections == null) {
            deferredSections = new ArrayList<>();
        }
        for (int i = 0; i < sa.getSectionCount(); i++) {
            SectionRenderer r = sa.getSectionRenderer(i);
            deferredSections.add(r);
        }
    }

    private final void flushDeferred() throws ReportException, RenderException {
        int y = currentY;
        // Only the flush of the first page runs with the flag set; repeatGroupHeaders uses it to
        // skip repeating there.
        boolean pageIsFull = flushPending;
        flushPending = false;

        if (pageHeaderBand != null) {
            renderFixedBand(pageHeaderBand, lastPageNumber - currentY);
        }

        // rowCount becomes the height of the page header, the top of the body that isPageFull
        // compares against.
        rowCount = currentY - y;

        // No detail or footer has printed on the new page yet.
        signalCount = 0;

        repeatGroupHeaders(baseLevel, currentLevel, pageIsFull);

        // Set all open lines to the position they will appear on this page
        ArrayList sections = getSections();
        // Lines still open from the previous page start below the page header.
        for (int s = 0; s < sections.size(); s++) {
            Section section = (Section)sections.get(s);
            Iterator iter = transactions.placements(section);
            while (iter.hasNext()) {
                LineElementPlacement box = (LineElementPlacement)iter.next();
                if (box.getStartY() < 0) {
                    box.setStartY(currentY);
                }
            }
        }
        resetFormulas(formulaFields, 0);
        rowCount = currentY - y;

        // Deferred sections move to the new y and get their lines finished and committed, as if
        // they had been skipped at that position.
        if (deferredSections != null) {
            for (int i = 0; i < deferredSections.size(); i++) {
                SectionRenderer r = deferredSections.get(i);
                Section section = r.getSection();
                section.y = currentY;
                if (section.regionType != 26) {
                    finishSectionLines(r, 0, false);
                    transactions.commit(r);
                }
                Iterator iter = transactions.allPlacements();
                while (iter.hasNext()) {
                    LineElementPlacement box = (LineElementPlacement)iter.next();
                    if (box.getElement().getParent() == section && box.getStartY() < currentY) {
                        box.setStartY(currentY);
                    }
                }
            }
            deferredSections.clear();
        }
        flushPending = false;
        progressListeners.fire(1);
    }

    /**
     * Starts a new page and renders the header parts of it.
     */
    private final void renderRowPage() throws ReportException, RenderException {
        beginPage();
        // The first page gets the report header and a deferred page header; every other page
        // flushes the page header at once.
        if (zoomFactor == 1) {
            renderPageFooter();
            return;
        }
        flushDeferred();
    }

    protected void setPages(DocumentOutput pages) {
        this.pages = pages;
    }

    /**
     * @return the current output collection
     */
    public DocumentOutput getPages() {
        return pages;
    }

    public ReportCacheKey getCacheKey() {
        return cacheKey;
    }

    /**
     * Adds the content of the stream as new page.
     */
    protected void writeStream(MemoryStream stream, int w) throws ReportException {
        addPage2(stream.toByteArray(), w);
    }

    /**
     * Add the data as new page.
     *
     * @param s page data
     * @param w height of the page content, recorded for subreports
     */
    protected void addPage2(byte[] s, int w) throws ReportException {
        // Subreports record each page's content height for the parent.
        if (!isMainReport()) {
            rowIndexes.addElement(w);
        }
        pages.addPage(s);
    }

    /**
     * Returns the data of a page.
     *
     * @return the byte array which represents a page
     */
    protected byte[] getPageData(int pagenumber) {
        return pages.getPageData(pagenumber);
    }

    protected void setPageData(int pagenum, byte[] content) {
        pages.setPageData(content, pagenum);
    }

    protected void setPageData(int pagenum, MemoryStream stream) {
        setPageData(pagenum, stream.toByteArray());
    }

    protected int getPageCount() {
        // Reports one more than the pages already added to the output.
        return pages.getPageCount() + 1;
    }

    private void undoSection(SectionRenderer sectionRenderer, boolean b) throws ReportException {
        GroupTreeNode tc = null;

        // A full undo also restores the reset request, drops pending values added by the section
        // and restores formulas and line placements.
        if (b) {
            sectionRenderer.getSection().rollback(this, sectionRenderer);
            groupFlag = savedGroupFlag;

            ArrayList drillDownFields = getDrillDownItems();
            if (drillDownFields != null && drillDownItemsMark != -1) {
                drillDownFields.subList(drillDownItemsMark, drillDownFields.size()).clear();
            }

            getFormulaContext().restore(sectionState.formulaContext);
            transactions.restore(sectionState);

            resetFormulas(formulaFields, 0);
            // Nodes opened by the section are cut off, and lastGroupLevel makes the next layout
            // open them again.
            if (groupTree.getNodeCount() > groupTreeMark) {
                groupTree.truncate(groupTreeMark);
                tc = groupTree.getNode(groupTreeMark);
                lastGroupLevel = groupTreeMark;
            }
        }
        onSectionUndone(sectionRenderer, b, tc);
    }

    protected void onSectionUndone(SectionRenderer sectionRenderer, boolean b, GroupTreeNode tc) throws ReportException {
        // implemented by subclass
    }

    /**
     * Renders a band with a fixed available height, for example page header and footer.
     */
    private final void renderFixedBand(RenderNode sa, int maxSectionHeight) throws ReportException, RenderException {
        Area area = sa.getArea();

        // Formulas are reset and the area is prepared for this pass before visibility is decided.
        resetFormulas(formulaFields, 0);

        area.prepare();

        if (hierarchical) {
            int type = area.getType();
            // With hierarchical groups, only areas of type 2, 5 or 6 keep the group indent; all
            // others start at the left edge.
            if (type != 5 && type != 6 && type != 2) {
                currentX = 0;
            } else {
                applyGroupOffset();
            }
        }

        if (isVisible(area)) {
            alignToLastPoint(sa);

            boolean layout = isColumnLayout(area);

            int layoutEnd = maxSectionHeight;
            boolean hasLayoutPass = false;
            boolean leavePageWhenSplit = false;

            // Outside the column layout the open column row is left; in it, a fixed column group
            // height sets where the band ends.
            if (!layout) {
                leavePageWhenSplit = restoreSavedState();
            } else {
                hasLayoutPass = needsLayoutPass();
                if (hasLayoutPass) {
                    layoutEnd = currentY + getReportProperties().columnGroupHeight;
                }
            }

            int saveY = currentY;
            int sz = zoomFactor;

            needsNewPage = false;

            if (area.sections.length == 1) {
                // A band with one section passes its bottom-of-page flag to that section.
                area.sections[0].setAtBottomOfPage(sa.isAtBottomOfPage());
            }

            for (int i = 0; i < sa.getSectionCount(); i++) {
                SectionRenderer r = sa.getSectionRenderer(i);
                Section ds = r.getSection();
                ds.x = currentX;
                ds.y = currentY;

                if (isVisible(ds)) {
                    int nH;
                    // Region-type-26 sections get their own height; an underlay region-type-25
                    // section may reach into the footer; every other case, including region type
                    // 25 without underlay, gets the space left up to the maximum.
                    switch (ds.regionType) {
                    case 25:
                        if (r.isUnderlay()) {
                            nH = footerHeight + maxSectionHeight + saveY - currentY;
                            break;
                        }
                    default:
                        nH = maxSectionHeight + saveY - currentY;
                        break;
                    case 26:
                        nH = ds.getHeight();
                        break;
                    }
                    int nT = renderSection(r, nH, 0, layout, hasLayoutPass);

                    currentY += nT;
                    onSectionEnd(ds);
                } else {
                    skipSection(r);
                }
                transactions.commit(r);
            }

            // If the band printed nothing on the same page, the column row left above is resumed.
            if (currentY == saveY && zoomFactor == sz) {
                if (leavePageWhenSplit) {
                    restoreSavedRowState();
                }
            } else {
                if (hasLayoutPass) {
                    currentY = layoutEnd;
                }
                // A column band adds the row gap, and with fill-across moves on to the next
                // column.
                if (layout) {
                    currentY += getReportProperties().rowGap;
                    if (getReportProperties().fillAcross) {
                        renderPageBreak(layout, false);
                    }
                }
            }
        } else {
            skipBand(sa, true);
        }
        if (sa.isResetPageNumberAfter()) {
            // The band asks for a page-number reset, so the next page applies it.
            groupFlag = true;
        }
    }

    boolean isPrintable(AbstractValueElement e) {
        return ValueElementUtils.isPrintable(e);
    }

    /**
     * @return true if this is a subreport
     */
    protected boolean isSubreport() {
        return false;
    }

    /**
     * Places a section that should be printed at the bottom of the page.
     */
    private final void placeAtBottom(SectionRenderer sectionRenderer, int i, int surpressedLineHeight, boolean lo, boolean hasLayoutPass)
            throws ReportException {
        Section box = sectionRenderer.getSection();

        // A section marked for the bottom of the page is moved there in a main report when it
        // printed something and is not a continuation: with the body ending at 14000 and a height
        // of 600, it is redrawn from 13400.
        if (sectionRenderer.isAtBottomOfPage() && !isSubreport() && i > 0 && surpressedLineHeight == 0) {
            undoSection(sectionRenderer, true);

            currentY = lastPageNumber - i;
            box.y = currentY;
            box.x = currentX;
            currentY += renderSection(sectionRenderer, i + 1, 0, lo, hasLayoutPass);
            onSectionEnd(box);
        } else {
            onSectionEnd(box);
        }
    }

    final int getColumnIndex() {
        return columnX / columnStep;
    }

    final boolean isColumnLayout(Region region) {
        // Region type 34 always uses columns; types 31 and 32 only when column groups are on.
        if (!multiColumn) {
            return false;
        }
        if (region.regionType == 34) {
            return true;
        }
        return getReportProperties().columnGroups && (region.regionType == 31 || region.regionType == 32);
    }

    /*
     * Saves the column state and leaves the column layout. Returns true if a column state was saved.
     */
    private final boolean restoreSavedState() {
        // Despite its name, this saves the open column row and leaves it: y goes to the bottom of
        // the row minus the row gap added after it, so with a bottom of 5000 and a gap of 100 it
        // becomes 4900. It returns true when a row was open.
        if (columnTopY != -1) {
            savedColumnX = columnX;
            savedColumnTopY = columnTopY;
            savedColumnBottomY = columnBottomY;
            savedY = currentY;
            savedX = currentX;
            columnX = 0;
            if (hierarchical) {
                applyGroupOffset();
            } else {
                currentX = 0;
            }
            if (columnBottomY > 0) {
                currentY = columnBottomY - getReportProperties().rowGap;
            } else if (currentY != columnTopY) {
                currentY -= getReportProperties().rowGap;
            }
            columnTopY = -1;
            columnBottomY = -1;
            onSectionSkipped();
            return true;
        }
        return false;
    }

    private final void restoreSavedRowState() {
        // savedColumnX of -1 means a visible underlay was placed in between, so the row is not
        // resumed.
        if (savedColumnX >= 0) {
            columnX = savedColumnX;
            columnTopY = savedColumnTopY;
            columnBottomY = savedColumnBottomY;
            currentY = savedY;
            currentX = savedX;
            onColumnStart(columnStep, columnWidth, bodyWidth);
        }
    }

    private final boolean needsLayoutPass() {
        // A fixed column group height requires a layout pass with a set height per column band.
        return multiColumn && getReportProperties().columnGroupHeight > 0;
    }

    private final boolean isPageFull() {
        // A main report counts as full as soon as anything is printed below the page header.
        if (isMainReport()) {
            return currentY > rowCount;
        }
        // A subreport counts as full when it or its parent has content, unless the parent uses
        // fixed column heights; when only the parent has content, the hosting section must not be
        // of type 4.
        return (currentY > rowCount || parentRenderer.isPageFull()) && !parentRenderer.needsLayoutPass()
                && (currentY > rowCount || ((Section)subreportParent.getParent()).getType() != 4);
    }

    private void applyGroupOffset() {
        if (currentGroup != null && hierarchical && currentGroup.indents != null) {
            // The row's accumulated indent is added to the column's x; without indents, x is the
            // column's left edge.
            currentX = currentGroup.indents[getDataHandler().getRowPosition() - 1] + columnX;
        } else {
            currentX = columnX;
        }
    }

    /**
     * Renders a band of the report body.
     *
     * @param band the band to render
     * @throws ReportException
     * @throws RenderException if a group must be restarted
     */
    private final void renderBand(RenderNode band) throws ReportException, RenderException {
        Area area = band.getArea();

        resetFormulas(formulaFields, 0);

        area.prepare();

        boolean isFit = isVisible(area);

        // A page break before the band only applies when the body already has content, and never
        // to region type 25.
        if (band.isNewPageBefore() && currentY > rowCount && area.regionType != 25) {
            pageBreakPending = true;
        }

        deferIfNeeded(band, isFit);

        if (hierarchical) {
            int type = area.getType();
            if (type == 5 || type == 6 || type == 2) {
                applyGroupOffset();
            }
        }

        // A group header records the node it will open, so the next body section opens it in the
        // group tree.
        if (area.regionType == 31 && hasGroupTree()) {
            lastGroupLevel = groupTreePosition;
        }

        if (isFit) {
            alignToLastPoint(band);
            boolean layout = isColumnLayout(area);
            int layoutEnd = lastPageNumber;
            boolean hasLayoutPass = false;
            boolean leavePageWhenSplit = false;

            if (!layout) {
                leavePageWhenSplit = restoreSavedState();
            } else {
                hasLayoutPass = needsLayoutPass();
                // A fixed-height column band that does not fit below existing content first breaks
                // to the next column or page, then recomputes its end.
                if (hasLayoutPass) {
                    layoutEnd = currentY + getReportProperties().columnGroupHeight;
                    if (layoutEnd > lastPageNumber && currentY > rowCount) {
                        if (columnTopY == -1) {
                            columnTopY = currentY;
                        }

                        if (pageFinished) {
                            renderRowPage();
                        } else {
                            renderPageBreak(layout, true);
                        }
                        layoutEnd = currentY + getReportProperties().columnGroupHeight;
                    }
                }
            }
            // The band's start is remembered to detect later whether it printed anything or moved.
            band.markStart(currentY, zoomFactor);

            // A kept-together band that starts below the top of the body is snapshotted; if it
            // does not finish on this page, it is laid out again on the next.
            boolean keepTogether = needsNewPage = currentY > rowCount && area.isKeepTogether(this);
            // A main-report band of several sections placed at the bottom is snapshotted so it can
            // be moved down as a whole.
            boolean swapBackup = band.isAtBottomOfPage() && band.getSectionCount() > 1 && !isSubreport();

            if (needsNewPage || swapBackup) {
                recordTransaction(pageTransaction);
            }

            ProgressListener backupListener = null;
            if (swapBackup) {
                backupListener = new ProgressListener() {
                    @Override
                    public void onProgress(int state) {
                        // After a page header flush, the snapshot and start are taken anew on the
                        // new page; when the page ends, the listener is dropped if the band has
                        // already printed content.
                        switch (state) {
                        case 1:
                            ReportRenderer.this.recordTransaction(ReportRenderer.this.pageTransaction);
                            band.markStart(ReportRenderer.this.currentY, ReportRenderer.this.zoomFactor);
                            ReportRenderer.this.progressListeners.remove(this);
                            break;
                        case 2:
                            if (!band.isUnchanged(ReportRenderer.this.currentY, ReportRenderer.this.zoomFactor)) {
                                ReportRenderer.this.progressListeners.remove(this);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                };
                progressListeners.add(backupListener);
            }

            // the loop is repeated if the band must be moved or a group restarts on a new page
            while (true) {
                try {
                    int sectionCount = band.getSectionCount();
                    for (int i = 0; i < sectionCount; i++) {
                        SectionRenderer r = band.getSectionRenderer(i);
                        Section ds = r.getSection();
                        // A section page break is skipped for region type 25 and for the first
                        // section of a region-type-28 band, and only taken when the body has
                        // content. In a subreport the break only aligns below underlays.
                        if ((r.isNewPageBefore() || pageBreakPending) && ds.regionType != 25 && (ds.regionType != 28 || i != 0)
                                && currentY > rowCount && !pageFinished) {
                            if (isSubreport()) {
                                alignToLastPoint(band);
                            } else {
                                nextColumnOrPage(true, false, false, false);
                            }
                        }
                        pageBreakPending = false;

                        if (isVisible(ds)) {
                            // The page was closed by an earlier section, so the next one opens
                            // before drawing.
                            if (pageFinished) {
                                renderRowPage();
                                if (!hasLayoutPass) {
                                    layoutEnd = lastPageNumber;
                                }
                            }

                            int savedWidth = 0;
                            // With hierarchical groups, the section's width, or the subreport
                            // width, shrinks by the indent and is restored after the section.
                            if (hierarchical) {
                                if (isMainReport()) {
                                    savedWidth = ds.width;
                                    ds.width -= currentX;
                                } else {
                                    savedWidth = subreportWidth;
                                    subreportWidth -= currentX;
                                }
                            }

                            int rowHeightUsed = 0;
                            // paint this section until the whole section is drawn
                            do {
                                int nH = 0;
                                ds.x = currentX;
                                ds.y = currentY;
                                // Nothing is rendered when y is already below the end; the height
                                // then stays 0 and the section moves on.
                                if (currentY <= layoutEnd) {
                                    nH = renderSection(r, layoutEnd - currentY, rowHeightUsed, layout, hasLayoutPass);
                                    // The footer height is recomputed after each section that
                                    // fits, because its suppression may depend on what has
                                    // printed.
                                    if (hasConditionalFooter && !hasLayoutPass && currentY + r.getPartHeight() <= layoutEnd) {
                                        // conditional footer height may have changed -> recalculate
                                        computeFooterHeight();
                                        layoutEnd = lastPageNumber;
                                    }
                                    // With fixed column heights, content beyond the end is rolled
                                    // back and the height clamped to the space.
                                    if (hasLayoutPass) {
                                        if (r.hasMoreParts()) {
                                            ds.rollback(this, r);
                                        }
                                        if (nH > layoutEnd - currentY) {
                                            r.setHeight(nH = layoutEnd - currentY);
                                        }
                                    }
                                }
                                // A kept-together section that would split on its first part is
                                // not split here and falls through to the branches below.
                                boolean keepSectionTogether = r.hasMoreParts() && rowHeightUsed == 0 && ds.isKeepTogether(this);
                                // The part fits: y advances; if more parts remain, lines that
                                // ended in this part are removed and a break follows, otherwise
                                // the section may move to the bottom of the page.
                                if (currentY + r.getPartHeight() <= layoutEnd && !keepSectionTogether) {
                                    currentY += nH;
                                    if (r.hasMoreParts()) {
                                        onSectionEnd(ds);
                                        Iterator iter = transactions.placements(ds);
                                        while (iter.hasNext()) {
                                            AbstractLineElement currentLine = ((LineElementPlacement)iter.next()).getElement();
                                            if (nH > currentLine.getY2() && !currentLine.isExtendToBottomOfSectionWhenPrinting()) {
                                                iter.remove();
                                            }
                                        }
                                        renderPageBreak(layout, true);
                                        if (!hasLayoutPass) {
                                            layoutEnd = lastPageNumber;
                                        }
                                    } else {
                                        placeAtBottom(r, nH, rowHeightUsed, layout, hasLayoutPass);
                                    }
                                } else if (isPageFull()) {
                                    if (layout && columnTopY == -1) {
                                        columnTopY = currentY;
                                    }
                                    undoSection(r, true);
                                    renderPageBreak(layout, true);
                                    if (!hasLayoutPass) {
                                        layoutEnd = lastPageNumber;
                                    }
                                    ds.prepare();
                                    if (!isVisible(ds)) {
                                        continue;
                                    }
                                    ds.y = currentY;
                                    ds.x = currentX;
                                    int height;
                                    currentY += height = renderSection(r, layoutEnd - currentY, rowHeightUsed, layout, hasLayoutPass);
                                    if (currentY <= layoutEnd && !r.hasMoreParts()) {
                                        placeAtBottom(r, height, rowHeightUsed, layout, hasLayoutPass);
                                    } else {
                                        onSectionEnd(ds);
                                        renderPageBreak(layout, true);
                                        if (!hasLayoutPass) {
                                            layoutEnd = lastPageNumber;
                                        }
                                    }
                                } else {
                                    currentY += nH;
                                    onSectionEnd(ds);
                                    renderPageBreak(layout, true);
                                    if (!hasLayoutPass) {
                                        layoutEnd = lastPageNumber;
                                    }
                                }
                                transactions.commit(r);
                                // The height already printed is passed to the next part, so its
                                // elements shift up by that amount.
                                rowHeightUsed += r.getPartHeight();
                            } while (r.hasMoreParts());

                            // A page break after the section is skipped for the last section of a
                            // region-type-29 band and for region type 26.
                            if (r.isNewPageAfter() && (ds.regionType != 29 || i != sectionCount - 1) && ds.regionType != 26) {
                                pageBreakPending = true;
                            }
                            r.setLastRow(dataHandler.getRowSource().isLast() || dataHandler.getRowCount() == 0);

                            if (hierarchical) {
                                if (isMainReport()) {
                                    ds.width = savedWidth;
                                } else {
                                    subreportWidth = savedWidth;
                                }
                            }
                        } else {
                            skipSection(r);
                        }
                    }

                    // The loop ends unless a bottom-placed band printed on the page it started on.
                    if (!swapBackup || currentY == band.getStartY() || zoomFactor != band.getStartPage()) {
                        break;
                    }
                    alignToLastPoint(band);

                    // move the band so that it ends at the bottom of the page
                    int startY = layoutEnd - (currentY - band.getStartY());
                    if (startY <= band.getStartY()) {
                        break;
                    }
                    restoreTransaction(pageTransaction);
                    currentY = startY;
                    // rowCount is raised to the new start so the area above counts as page top
                    // while the band is laid out again.
                    rowCount = startY;
                    pageBreakPending = false;
                } catch (RenderException re) {
                    // A level-0 exception for a kept-together band restarts it on the new page; a
                    // header area of type 5 reopens its group tree node. Any other exception goes
                    // up to renderRows.
                    if (re.groupLevel == 0 && keepTogether) {
                        if (pageFinished) {
                            renderRowPage();
                        }
                        if (!hasLayoutPass) {
                            layoutEnd = lastPageNumber;
                        }
                        if (area.getType() == 5 && hasGroupTree()) {
                            ensureGroupTreeNodes(groupTreePosition);
                        }
                        continue;
                    }
                    throw re;
                } finally {
                    // The listener is removed after each pass, so it only covers the first pass.
                    progressListeners.remove(backupListener);
                }
            }

            if (layout) {
                alignToLastPoint(band);
            }

            // A band that printed something ends its fixed-height row, adds the row gap and with
            // fill-across moves on; one that printed nothing resumes the column row.
            if (!band.isUnchanged(currentY, zoomFactor)) {
                if (hasLayoutPass) {
                    currentY = layoutEnd;
                }
                if (layout) {
                    currentY += getReportProperties().rowGap;
                    if (getReportProperties().fillAcross) {
                        renderPageBreak(layout, false);
                    }
                }
            } else if (leavePageWhenSplit) {
                restoreSavedRowState();
            }
        } else {
            skipBand(band, false);
        }

        // A page break after the band is skipped for region types 29 and 26.
        if (band.isNewPageAfter() && area.regionType != 29 && area.regionType != 26) {
            pageBreakPending = true;
        }

        if (band.isResetPageNumberAfter()) {
            groupFlag = true;
        }
    }

    private void alignToLastPoint(RenderNode sa) {
        Point lastPoint = areaLayout.getLastPoint(sa);
        // Only moves down, and only when the band starts left of or at the underlay's end point.
        if (lastPoint != null && currentY < lastPoint.y && currentX <= lastPoint.x) {
            currentY = lastPoint.y;
        }
    }

    /**
     * Called before a section is rendered.
     */
    protected void onSectionStart(SectionRenderer sectionRenderer, int sectionHeight) throws AccessDeniedException, ReportException {
        savedGroupFlag = groupFlag;
    }

    /**
     * Draws a section with its borders and background.
     *
     * @param r The section to draw
     * @param width The width of the section
     * @param height The height of the section
     * @throws ReportException may be thrown
     */
    protected abstract void drawSection(SectionRenderer r, int width, int height) throws ReportException;

    /**
     * Called after a section was drawn.
     *
     * @param sectionRenderer the drawn section
     * @param sectionHeight the height of the section
     */
    protected abstract void drawSectionImage(SectionRenderer sectionRenderer, int sectionHeight);

    private final int renderSection(SectionRenderer sectionRenderer, int i, int surpressedLineHeight, boolean lo, boolean hasLayoutPass) throws ReportException {
        // The node count before the section is recorded, so undoSection can cut off nodes the
        // section opened.
        groupTreeMark = groupTree.getNodeCount();

        Section section = sectionRenderer.getSection();
        // Column sections use the column width and open a column row on their first use; others
        // span the body from their x.
        if (lo) {
            section.width = columnWidth;
            if (columnTopY == -1) {
                columnTopY = currentY;
                onColumnStart(columnStep, columnWidth, bodyWidth);
            }
        } else {
            section.width = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight() - section.x;
        }

        // Read before layout, since layoutSection changes the section's part state.
        boolean suppressedRepeat = sectionRenderer.isSuppressedRepeat();
        int splitHeight = layoutSection(sectionRenderer, i, surpressedLineHeight, lo, hasLayoutPass);
        sectionRenderer.setHeight(splitHeight);
        // An underlay section takes no vertical space when it fits; its end point pushes later
        // bands down through alignToLastPoint.
        if (sectionRenderer.isUnderlay()) {
            if (i < splitHeight) {
                return splitHeight;
            }
            areaLayout.addPoint(currentX, currentY + splitHeight, sectionRenderer);
            if (splitHeight > 0) {
                // Once a visible underlay is placed, the column row left earlier cannot be
                // resumed.
                savedColumnX = -1;
            }
            return 0;
        }
        // A suppressed repeat reports height 0 to the caller.
        if (suppressedRepeat) {
            sectionRenderer.setHeight(0);
        }
        return splitHeight;
    }

    /**
     * Renders the elements of the section and returns the height of the section.
     */
    private final int layoutSection(SectionRenderer sectionRenderer, int height, int surpressedLineHeight, boolean lo, boolean hasLayoutPass) throws ReportException {
        Section section = sectionRenderer.getSection();
        // A section with no height and no elements still closes its lines and its reset request,
        // without taking space.
        if (section.getHeight() == 0 && sectionRenderer.getElementCount() == 0) {
            finishSectionLines(sectionRenderer, 0, false);
            if (sectionRenderer.isResetPageNumberAfter()) {
                groupFlag = true;
            }
            return 0;
        }

        // Snapshots the formula context and lines, so undoSection can restore them.
        getFormulaContext().save(sectionState.formulaContext);
        transactions.save(sectionState);

        if (getDrillDownItems() != null) {
            drillDownItemsMark = getDrillDownItems().size();
        }

        int sectionHeight = 0;
        int boxY2 = 0;
        int lastRenderHeight = 0;
        boolean restored = false;

        // True when this call lays out a later part of a split section.
        boolean didSplit = sectionRenderer.hasMoreParts();

        sectionRenderer.setHasMoreParts(false);
        currentRender = sectionRenderer;
        currentSection = section;

        // A blank-suppressed section starts at height 0 and grows only from what its elements
        // print.
        boolean noSpace = surpressedLineHeight == 0 && sectionRenderer.isSuppressBlank();
        boolean allEmpty = noSpace;
        if (!noSpace) {
            sectionHeight = Math.max(0, section.getHeight() - surpressedLineHeight);
            // A section taller than the space left on a page with content is undone and reports
            // its full height, so the caller breaks the page; with fixed column heights it is
            // clamped instead.
            if (sectionHeight > height) {
                if (isPageFull() && !hasLayoutPass) {
                    onSectionStart(sectionRenderer, height);
                    undoSection(sectionRenderer, true);
                    return sectionHeight;
                }
                sectionHeight = height;
            }
        }

        if (lastGroupLevel >= 0 && section.regionType != 25 && section.regionType != 26) {
            ensureGroupTreeNodes(lastGroupLevel);
        }

        onSectionStart(sectionRenderer, height);

        if (surpressedLineHeight == 0) {
            splitOffset = 0;
        }

        boolean crossTabOverflow = false;

        for (int i = 0; i < sectionRenderer.getElementCount(); i++) {
            ElementRenderer r = sectionRenderer.getElementRenderer(i);
            Element element = r.getElement();

            int elementY = element.y;
            if (element instanceof AbstractLineElement) {
                boxY2 = ((AbstractLineElement)element).getY2();
            }

            boolean isCrossTab = element.regionType == 49;

            // On a continuation, only elements that are not yet done are drawn: those marked dirty
            // or below the cut.
            if (!didSplit || element.dirty || element.y >= surpressedLineHeight) {
                if (!isCrossTab) {
                    if (sectionRenderer.isSuppressedRepeat()) {
                        sectionRenderer.setHasMoreParts(true);
                        continue;
                    }

                    // move the remaining part of a split element to the top
                    if (surpressedLineHeight > 0) {
                        int offs = BorderUtils.getTopOffset((BorderProperties)element);
                        element.y = Math.max(offs, element.y - surpressedLineHeight);
                        if (element instanceof AbstractLineElement) {
                            ((AbstractLineElement)element).setY2(Math.max(offs, boxY2 - surpressedLineHeight));
                        }
                    }
                }

                if (!ElementUtils.isHidden(element) && element.x <= section.width && (!noSpace || sectionRenderer.isRenderBlank())) {
                    // An element starting below the available height moves whole to the next part.
                    if (element.y >= height) {
                        // the element starts below the available space, continue on the next page
                        sectionHeight = Math.max(sectionHeight, height);
                        sectionRenderer.setHasMoreParts(true);
                        if (allEmpty) {
                            allEmpty = isElementEmpty(element);
                        }
                    } else if (element.regionType == 42 && lastPageNumber > element.getHeight()
                            && element.y + element.getHeight() > height && element.y > 0) {
                        element.dirty = true;
                        sectionRenderer.setHasMoreParts(true);
                    } else {
                        // the place of the element in its section, as the renderers draw it
                        element.renderX = element.x;
                        element.renderY = element.y;
                        switch (element.getType()) {
                        case 35: {
                            int borderHeight = BorderUtils.getBottomExtent((BorderProperties)element);
                            try {
                                lastRenderHeight = drawText((TextElementRenderer)r, height - element.y - borderHeight);
                            } catch (FieldValueException fve) {
                                // A value known only later reserves the element's full height and
                                // bottom border.
                                lastRenderHeight = element.y + element.getHeight() + borderHeight;
                            }
                            // A text counts as blank only when its fields are null; isTextEmpty
                            // decides.
                            if (allEmpty && lastRenderHeight > 0) {
                                allEmpty = isTextEmpty((Text)element);
                            }
                            break;
                        }
                        case 36: {
                            int borderHeight = BorderUtils.getBottomExtent((BorderProperties)element);
                            try {
                                lastRenderHeight = drawField((FieldFormatRenderer)r, height - element.y - borderHeight);
                            } catch (FieldValueException fve) {
                                lastRenderHeight = element.y + element.getHeight() + borderHeight;
                            }
                            if (lastRenderHeight > 0) {
                                allEmpty = false;
                            }
                            break;
                        }
                        case 37:
                        case 38: {
                            AbstractLineElement abstractLineElement = (AbstractLineElement)element;
                            abstractLineElement.dirty = false;
                            // Lines that span sections or extend to the section bottom are only
                            // registered here with their start, and drawn when their end is known.
                            if (section != abstractLineElement.getEndSection() && abstractLineElement.getEndSection() != null
                                    || abstractLineElement.isExtendToBottomOfSectionWhenPrinting()) {
                                // the line spans over multiple sections and is drawn later
                                LineElementPlacement box = transactions.getPlacement(abstractLineElement);
                                if (box.getStartY() < 0) {
                                    box.setStartY(section.y + element.y);
                                }
                                break;
                            }
                            if (abstractLineElement.regionType == 37) {
                                drawLineAt(section.y, (Line)element);
                                break;
                            }
                            drawLineAt(section.y, abstractLineElement);
                            // From layout version 10, a box adds its height, plus 75 for a drop
                            // shadow, to the section height.
                            if (isLayoutV10()) {
                                lastRenderHeight = abstractLineElement.getY2() + (BorderUtils.hasDropShadow(abstractLineElement) ? 75 : 0);
                            }
                            break;
                        }
                        case 39:
                            lastRenderHeight = renderSubreport((Subreport)element,
                                    height - element.y - BorderUtils.getBottomExtent((BorderProperties)element));
                            if (lastRenderHeight > 0) {
                                allEmpty = false;
                            }
                            break;
                        case 42:
                            element.dirty = false;
                            lastRenderHeight = drawChart((Chart2)element);
                            allEmpty = false;
                            break;
                        case 46:
                            element.dirty = false;
                            lastRenderHeight = drawPicture((PictureRenderInfo)r,
                                    height - element.y - BorderUtils.getBottomExtent((BorderProperties)element));
                            if (lastRenderHeight > 0) {
                                allEmpty = false;
                            }
                            break;
                        case 48:
                            lastRenderHeight = drawOlePicture((PictureRenderInfo)r,
                                    height - element.y - BorderUtils.getBottomExtent((BorderProperties)element));
                            if (lastRenderHeight > 0) {
                                allEmpty = false;
                            }
                            break;
                        case 49: {
                            CrossTabRenderer ctr = (CrossTabRenderer)r;
                            lastRenderHeight = drawCrossTab(ctr, height - element.y);
                            CrossTabLayout crossTabLayout = ctr.getLayout();
                            if (crossTabLayout != null) {
                                crossTabOverflow = !crossTabLayout.isComplete();
                            }
                            allEmpty = false;
                            break;
                        }
                        case 68: {
                            int offset = element.y + BorderUtils.getBottomExtent((BorderProperties)element);
                            drawBean((JavaBean)element, height - offset);
                            lastRenderHeight = offset + element.getHeight();
                            allEmpty = false;
                            break;
                        }
                        case 70:
                            lastRenderHeight = drawRendererElement(r);
                            break;
                        case 71:
                            lastRenderHeight = drawAssistElement(r);
                            break;
                        case 72:
                            lastRenderHeight = drawSortKey((InteractiveSortKey)r);
                            break;
                        default:
                            throw new IllegalStateException("Unknown elment type: " + element.getType());
                        }
                        if (lastRenderHeight > sectionHeight) {
                            sectionHeight = lastRenderHeight;
                        }

                        // Elements left dirty need another part, so the section is split.
                        if (element.dirty) {
                            sectionRenderer.setHasMoreParts(true);
                            allEmpty = false;
                        }
                    }
                } else if (element.regionType == 36 && element.getField().type == 13) {
                    // evaluate formula fields of hidden elements
                    try {
                        getDataHandler().getFieldValueByField(false, element.getField());
                    } catch (FieldValueException e) {
                        getDrillDownItems().remove(e);
                    }
                }
            }

            // undo moves
            element.y = elementY;
            if (element instanceof AbstractLineElement) {
                ((AbstractLineElement)element).setY2(boxY2);
            }
        }

        sectionRenderer.setCrossTabOverflow(crossTabOverflow);

        // Sections of region types 25 and 26 never split; leftover parts are dropped and the
        // elements cleared.
        if (sectionRenderer.hasMoreParts() && (section.regionType == 25 || section.regionType == 26)) {
            sectionRenderer.setHasMoreParts(false);
            for (int i = 0; i < sectionRenderer.getElementCount(); i++) {
                sectionRenderer.getElementRenderer(i).getElement().dirty = false;
            }
        }

        if (allEmpty) {
            sectionRenderer.setHasMoreParts(false);
            sectionHeight = 0;
        }

        // A section that is neither split nor continued grows to its designed height: designed 900
        // with a tallest element of 600 gives 900.
        if (sectionHeight > 0 && sectionHeight < section.getHeight() - surpressedLineHeight && !didSplit && !sectionRenderer.hasMoreParts()) {
            sectionHeight = section.getHeight() - surpressedLineHeight;
        }
        // When the page has no content yet, the height is clamped to the space, and the overflow
        // goes to later parts.
        if (sectionHeight > height && !isPageFull()) {
            sectionHeight = height;
        }
        // An empty result is rolled back, so that nothing is drawn for it.
        if (height != 0 && sectionHeight <= 0 || allEmpty) {
            transactions.rollback(sectionRenderer);
            undoSection(sectionRenderer, false);
            restored = true;
        } else {
            int width;
            // The main report draws at section width; subreports use the column width or the
            // subreport width.
            if (isMainReport()) {
                width = section.width;
            } else if (lo) {
                width = columnWidth;
            } else {
                width = subreportWidth;
            }
            drawSection(sectionRenderer, width, sectionHeight);
            // The group tree nodes have been opened by this section, so the pending level is
            // cleared.
            if (lastGroupLevel >= 0 && section.regionType != 25 && section.regionType != 26) {
                lastGroupLevel = -1;
            }
        }
        finishSectionLines(sectionRenderer, sectionHeight, restored);

        // A zero-height section pulls the start of its lines up to its own y.
        if (sectionHeight == 0) {
            Iterator iter = transactions.allPlacements();
            while (iter.hasNext()) {
                LineElementPlacement box = (LineElementPlacement)iter.next();
                if (box.getElement().section == section && box.getStartY() > section.y) {
                    box.setStartY(section.y);
                }
            }
        }
        if (!restored) {
            drawSectionImage(sectionRenderer, sectionHeight);
        }

        if (sectionRenderer.isResetOnRender() && sectionRenderer.isResetPageNumberAfter()) {
            // A zero-height continuation applies the reset to the previous page at once; otherwise
            // the next page applies it.
            if (sectionHeight == 0 && surpressedLineHeight > 0) {
                applyPageNumberReset(zoomFactor - 1);
            } else {
                groupFlag = true;
            }
        }

        return sectionHeight;
    }

    /**
     * Returns false if any field in the text has a value.
     */
    private boolean isTextEmpty(Text e) {
        // The first field part of each paragraph decides: a null value moves on to the next
        // paragraph; a value, or an error, means not empty. Texts without fields count as empty.
        for (int i = 0; i < e.getParagraphCount(); i++) {
            Paragraph p = e.getParagraph(i);
            for (int j = 0; j < p.getPartCount(); j++) {
                if (p.getPart(j).getType() == 60) {
                    Field field = ((FieldPart)p.getPart(j)).getField();
                    try {
                        if (dataHandler.getFieldValueByField(false, field) == null) {
                            break;
                        }
                        return false;
                    } catch (Exception processAfterFirstPage) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isElementEmpty(Element e) throws ReportException {
        switch (e.getType()) {
        case 35:
            return isTextEmpty((Text)e);
        case 36:
            try {
                Object value = dataHandler.getFieldValueByField(false, e.getField());
                // A field is empty when its value is null or the empty string; a value known only
                // later counts as not empty.
                return value == null || "".equals(value);
            } catch (FieldValueException processAfterFirstPage) {
                return false;
            }
        case 39:
        // Subreports, charts, cross-tabs and beans are never blank; unknown types are.
        case 42:
        case 49:
        case 68:
            return false;
        default:
            return true;
        }
    }

    /**
     * Handles a section that is not printed: evaluates its formula fields and registers its spanning lines.
     *
     * @throws ReportException
     */
    protected void skipSection(SectionRenderer r) throws ReportException {
        groupTreeMark = groupTree.getNodeCount();

        Section ds = r.getSection();
        ds.x = currentX;
        ds.y = currentY;
        Element[] el = ds.getElements();

        for (int i = 0; i < el.length; i++) {
            Element de = el[i];
            switch (de.regionType) {
            case 36:
                // Formula fields of skipped sections are still evaluated for the row.
                if (de.getField().type == 13) {
                    try {
                        dataHandler.getFieldValueByField(false, de.getField());
                    } catch (FieldValueException e) {
                        getDrillDownItems().remove(e);
                    }
                }
                break;
            case 37:
            case 38:
                // Visible lines inside the section width that end in another section still get
                // their start registered.
                if (!ElementUtils.isHidden(de) && de.x < currentX + ds.width) {
                    AbstractLineElement abstractLineElement = (AbstractLineElement)de;
                    if (ds != abstractLineElement.getEndSection() && abstractLineElement.getEndSection() != null) {
                        LineElementPlacement box = transactions.getPlacement(abstractLineElement);
                        if (box.getStartY() < 0) {
                            box.setStartY(ds.y);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

        r.setLastRow(dataHandler.getRowSource().isLast() || dataHandler.getRowCount() == 0);
        // While a flush is pending, the lines are finished later by flushDeferred.
        if (!flushPending) {
            finishSectionLines(r, 0, false);
            transactions.commit(r);
        }

        if (r.isNewPageAfter()) {
            int pos = ds.indexOf();
            int sectionCount = ds.getParent().getSectionCount();

            // A page break after a skipped section follows the same exceptions as in renderBand.
            if ((ds.regionType != 29 || pos != sectionCount - 1) && ds.regionType != 26) {
                pageBreakPending = true;
            }
        }
        if (r.isResetPageNumberAfter()) {
            groupFlag = true;
        }
    }

    private void skipBand(RenderNode sa, boolean forceFlag) throws ReportException {
        for (int i = 0; i < sa.getSectionCount(); i++) {
            SectionRenderer r = sa.getSectionRenderer(i);
            // A fixed band passes true, so its section page breaks are ignored.
            if (!forceFlag && r.isNewPageBefore()) {
                pageBreakPending = true;
            }
            skipSection(r);
        }
    }

    /**
     * Finishes the line and box elements of the section that span over sections.
     *
     * @throws ReportException may be thrown by subclasses
     */
    protected void finishSectionLines(SectionRenderer r, int sectionHeight, boolean isZeroHeight) throws ReportException {
        Section section = r.getSection();
        Iterator iter = transactions.placements(section);
        while (iter.hasNext()) {
            LineElementPlacement box = (LineElementPlacement)iter.next();
            AbstractLineElement currentLine = box.getElement();
            boolean multiSectionElement = currentLine.isMultiSectionElement();

            // A multi-section line with an end reached here gets its end y: the section bottom
            // when it extends, otherwise its own end clipped to the section height.
            if (box.hasEnd() && multiSectionElement) {
                box.setEndY(currentLine.isExtendToBottomOfSectionWhenPrinting() ? currentY + sectionHeight
                        : section.y + Math.min(currentLine.getY2(), sectionHeight));
            } else {
                int start = box.getStartY();
                int sectionend;
                if (currentLine.isExtendToBottomOfSectionWhenPrinting()) {
                    if (currentLine.regionType == 37) {
                        // A horizontal line that extends to the bottom of its section is drawn at
                        // the section bottom, offset by its width, or by three widths for bottom
                        // line style 2; if the section continues, it starts again after it.
                        boolean fullStart = currentLine.y == currentLine.getY2() && !multiSectionElement;
                        if (fullStart && r.hasMoreParts()) {
                            // a line is starting in a section but overflows. Start behind this section
                            box.setStartY(-1);
                            continue;
                        }
                        start = fullStart ? currentY + sectionHeight - currentLine.lineWidth * (BorderUtils.getBottomLineStyle(currentLine) == 2 ? 3 : 1)
                                : box.getStartY();
                        sectionend = fullStart ? start : currentY + sectionHeight;
                    } else {
                        sectionend = currentY + sectionHeight;
                        // From layout version 10, a box with a drop shadow ends 75 above the
                        // section bottom.
                        if (isLayoutV10() && BorderUtils.hasDropShadow(currentLine)) {
                            sectionend -= 75;
                        }
                    }
                    box.setStartY(-1);
                } else if (currentLine.getY2() > sectionHeight) {
                    sectionend = section.y + sectionHeight;
                } else {
                    sectionend = section.y + currentLine.getY2();
                }
                // Only drawn when it has positive length, except single-section elements, which
                // always draw.
                if (sectionend > start || !multiSectionElement) {
                    drawPlacement(box, currentLine.x, start, currentLine.getX2(), sectionend, currentLine);
                    // Lines from region-type-25 sections are removed after drawing; inside a
                    // region-type-29 section they are also suppressed for good.
                    if (currentLine.section.regionType == 25) {
                        if (section.regionType == 29) {
                            currentLine.suppressed = true;
                            currentLine.suppressFormula = null;
                        }
                        iter.remove();
                        continue;
                    }
                }
            }

            // Placements stay open only while the section has more parts.
            if (!r.hasMoreParts()) {
                iter.remove();
            }
        }
    }

    /**
     * Remembers the current row position so it can be used in case of restore.
     *
     * @param section which has been ended
     */
    protected void onSectionEnd(Section section) {
        savedRowPosition = dataHandler.getRowPosition();
    }

    protected int drawText(TextElementRenderer r, int height) throws ReportException {
        return drawText(r.getElement(), height);
    }

    /**
     * method to render <code>Text</code> elements
     */
    @Deprecated
    protected int drawText(Text label, int nH) throws ReportException {
        // Subclasses override either this or the renderer-based overload; reaching this default
        // raises a ReportException.
        throw new ReportException("writeLabel not implemented", 0);
    }

    /**
     * method to render <code>FieldElement</code>s
     */
    protected int drawField(FieldFormatRenderer r, int height) throws ReportException {
        return drawField(r.getElement(), height);
    }

    /**
     * method to render <code>FieldElement</code>s
     */
    @Deprecated
    protected int drawField(FieldElement field, int nH) throws ReportException {
        throw new ReportException("writeField not implemented", 0);
    }

    final void drawLineAt(int nT, Line line) {
        // Shifts the line by the section's y.
        drawLine(line.getX(), line.getY() + nT, line.getX2(), line.getY2() + nT, line, false);
    }

    /**
     * method to render <code>Line</code> elements
     */
    protected abstract void drawLine(int left, int top, int right, int bottom, Line de, boolean forDetail);

    final void drawLineAt(int nT, AbstractLineElement lx) throws ReportException {
        drawLine(lx.getX(), lx.getY() + nT, lx.getX2(), lx.getY2() + nT, lx, false);
    }

    /**
     * method to render <code>Line</code> and <code>Box</code> elements
     *
     * @throws ReportException
     */
    protected abstract void drawLine(int left, int top, int right, int bottom, AbstractLineElement dl, boolean forDetail) throws ReportException;

    /**
     * Draws a line or box element that spans over sections.
     *
     * @throws ReportException
     */
    protected void drawPlacement(@Nonnull LineElementPlacement pe, int left, int top, int right, int bottom,
            @Nonnull AbstractLineElement dl) throws ReportException {
        // Region type 37 draws as a Line; boxes draw with forDetail true.
        if (dl.regionType == 37) {
            drawLine(left, top, right, bottom, (Line)dl, false);
        } else {
            drawLine(left, top, right, bottom, dl, true);
        }
    }

    protected abstract int drawPicture(PictureRenderInfo pictureObject, int nH) throws ReportException;

    /**
     * method to render <code>Chart2</code> elements
     *
     * @return the height of the element
     */
    protected abstract int drawChart(Chart2 chart);

    /**
     * method to render OLE pictures
     *
     * @throws ReportException
     */
    protected abstract int drawOlePicture(PictureRenderInfo pictureObject, int nH) throws ReportException;

    final byte[] getPageBytes(int w) throws ReportException {
        if (getEngine().lastError != null) {
            throw ReportExceptionFactory.createReportExceptionWithCause(getEngine().lastError);
        }
        // A page number outside 1 to the page count is clamped: 7 with 5 pages gives 5, and any
        // request with no pages gives 1.
        int requested = w;
        if (w > pages.getPageCount()) {
            w = pages.getPageCount();
        }
        if (w < 1) {
            w = 1;
        }
        if (requested != w) {
            BaseUtils.info("Warning: corrected page# " + requested + " to page# " + w);
        }
        return pages.getPageData(w);
    }

    /**
     * Calculates the offset of the running subreport in the parent.
     *
     * @param sub subreport renderer
     * @param sw subreport element
     */
    protected void configureSubreport(T sub, Subreport sw) {
        ((ReportRenderer<?>)sub).offsetX = sw.x + currentX + getReportProperties().getMarginLeft();
        ((ReportRenderer<?>)sub).offsetY = sw.y + currentY + getReportProperties().getMarginTop();
        // The offsets add the element position, the current position and the parent's margins, so
        // nested subreports land at the right place on the page.
        sub.subreportWidth = sw.getWidth();

        // In a multi-column parent, the parent's own offset is added as well.
        if (multiColumn) {
            ((ReportRenderer<?>)sub).offsetY += offsetY;
        }
    }

    /**
     * Draw the given subreport. This method depends on the supported output format.
     */
    protected abstract void drawSubreport(ReportRenderer s, Subreport sw, int actualHeight, boolean cancomplete, byte[] as) throws ReportException;

    /**
     * Resets the given formula fields.
     */
    void resetFormulas(FormulaField[] f, int formulaType) {
        // A null array means no formulas to reset.
        if (f == null) {
            return;
        }
        for (int i = 0; i < f.length; i++) {
            f[i].reset(formulaType);
        }
    }

    private void rollbackSection(SectionRenderer r) {
        r.getSection().rollback(this, r);
    }

    private void rollbackBand(RenderNode sa) {
        for (int i = 0; i < sa.getSectionCount(); i++) {
            SectionRenderer r = sa.getSectionRenderer(i);
            // Only split sections carry a partial state that needs rolling back.
            if (r.hasMoreParts()) {
                rollbackSection(r);
            }
        }
    }

    private void notifyAllAreas() {
        // Rolls back all split sections before a new subreport instance starts.
        RenderNode[] bands = new RenderNode[] { pageHeaderBand, pageFooterBand, reportHeaderBand, reportFooterBand, detailBand };
        for (int i = 0; i < bands.length; i++) {
            RenderNode sa = bands[i];
            if (sa != null) {
                rollbackBand(sa);
            }
        }

        if (areas == null) {
            return;
        }
        for (int i = 0; i < areas.length; i++) {
            RenderItem ra = areas[i];
            if (ra != null) {
                rollbackBand(ra.getHeader());
                if (ra.getFooter() != null) {
                    rollbackBand(ra.getFooter());
                }
            }
        }
    }

    private final boolean promptsChanged() {
        // Without prompts, the first call reports a change and every later call none.
        if (getPromptFields() == null) {
            if (promptValues == null) {
                promptValues = new Object[0];
                return true;
            }
            BaseUtils.info("do not re-execute (no prompts and second call)");
            return false;
        }
        // The first call with prompts records their values and reports a change.
        if (promptValues == null) {
            promptValues = new Object[getPromptFields().length];
            for (int i = 0; i < getPromptFields().length; i++) {
                promptValues[i] = getPromptFields()[i].getValue();
            }
            return true;
        }
        boolean rv = false;
        for (int i = 0; i < getPromptFields().length; i++) {
            // Values are compared with the formula comparator; each changed value is recorded, and
            // any change makes the result true.
            if (getFormulaContext().getComparator().compare(getPromptFields()[i].getValue(), promptValues[i], true) != 0) {
                promptValues[i] = getPromptFields()[i].getValue();
                rv = true;
            }
        }
        if (rv) {
            return true;
        }
        BaseUtils.info("do not re-execute (all prompts have the same value)");
        return false;
    }

    /**
     * Renders a subreport.
     *
     * @return the height of the subreport
     */
    final int renderSubreport(Subreport sw, int height) throws ReportException {
        setCurrentElement(sw);
        int targetReportID = 0;
        boolean currentDirty = sw.dirty;
        ReportRenderer s = null;

        // Finds the subreport renderer by id; its position is the index used in the on-demand
        // link.
        for (int n = 0; n < subReports.size(); n++) {
            ReportRenderer sub = subReports.get(n);
            if (sub.reportId == sw.subreportId) {
                s = sub;
                s.subreportParent = sw;
                s.pageIndex = n;
                targetReportID = n;
                break;
            }
        }

        // An unknown subreport takes no space.
        if (s == null) {
            return 0;
        }

        if (sw.links != null) {
            // An on-demand subreport draws only a link: its label comes from the label formula,
            // else the title, else the file name. Linked prompt values come from the current row
            // and are URL encoded into the parameters.
            if (sw.onDemand) {
                if (sw.labelFormula != null) {
                    try {
                        sw.bookmark = (String)sw.labelFormula.evaluate((Field)null, (Object)null);
                    } catch (Exception e) {
                        BaseUtils.printStackTrace(e);
                    }
                }

                if (sw.bookmark == null) {
                    sw.bookmark = s.getSummaryInfo().getReportTitle();
                    if (sw.bookmark == null) {
                        sw.bookmark = s.baseUrl.getFile();
                    }
                }
                StringBuilder parms = new StringBuilder();
                parms.append("type=0&subreport=");
                parms.append(targetReportID);

                // fill linked prompts
                for (int i = 0; i < sw.links.length; i++) {
                    SubreportLink sl = sw.links[i];
                    try {
                        sl.getPromptField().value = dataHandler.getFieldValueByField(false, sl.mainField);
                    } catch (Exception e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
                if (s.getPromptFields() != null) {
                    for (int i = 0; i < s.getPromptFields().length; i++) {
                        PromptField pf = s.getPromptFields()[i];
                        String value = EncodingFunctions.encodeUrlParameter(PromptUtils.defaultPrompt(pf.getValue(), pf.valueType));
                        parms.append("&prompt").append(i).append('=').append(value);
                    }
                }
                sw.hyperlinkUrl = EncodingFunctions.encodeUrlParameter(parms.toString());
                drawSubreport(s, sw, sw.getHeight(), false, null);
                return sw.y + sw.getHeight() + BorderUtils.getBottomExtent(sw);
            }
            // An in-place subreport draws without margins inside the element.
            s.getReportProperties().setMarginTop(0);
            s.getReportProperties().setMarginRight(0);
            s.getReportProperties().setMarginLeft(0);
            s.getReportProperties().setMarginBottom(0);

            Engine.prepareOnDemand(sw);

            if (s.getPromptFields() != null) {
                ArrayList promptFields = new ArrayList(s.getPromptFields().length);
                for (int i = 0; i < s.getPromptFields().length; i++) {
                    promptFields.add(s.getPromptFields()[i]);
                }

                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("pass " + sw.links.length + " prompts to " + s.getSummaryInfo().getReportTitle());
                }
                // Linked prompts take their value from the current row; the rest are linked by
                // linkPrompts.
                for (int i = 0; i < sw.links.length; i++) {
                    SubreportLink sl = sw.links[i];
                    try {
                        PromptField pf = sl.getPromptField();
                        pf.value = dataHandler.getFieldValueByField(false, sl.mainField);
                        pf.valueSet = true;
                        promptFields.remove(pf);

                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug("pass prompt: " + pf.getName() + "=" + sl.mainField.getName());
                        }
                    } catch (Exception e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
                linkPrompts(s, sw, promptFields);
            }
        }
        // With no space left, the subreport is marked to start again from its first page on the
        // next part.
        if (height <= 0) {
            sw.dirty = true;
            sw.currentPage = -1;
            return 0;
        }
        // Fit-to-page gives the subreport the space left; otherwise it uses the element's height.
        boolean fitToPage = ElementUtils.isFitToPage(sw);
        if (fitToPage) {
            s.getReportProperties().setPaperHeight(height);
        } else {
            s.getReportProperties().setPaperHeight(sw.getHeight());
        }
        s.computePageWidths();
        configureSubreport((T)s, sw);
        synchronized (s) {
            // A new instance starts when the element is not being continued or no page has printed
            // yet.
            if (!currentDirty || sw.currentPage <= 0) {
                if (!s.isFinished() && s.pages != null) {
                    s.abortAndWait();
                }
                s.pages = null;
                s.transactions.reset();
                s.setFinished(false);
                ReportDataHandler sd = s.getDataHandler();
                try {
                    DatabaseTables db = s.getDatabaseTables();
                    Datasource sDataSource = db.getDatasource(0);
                    boolean isArray = false;
                    sd.setUseLastValueCache(false);
                    sd.resetRowSource();
                    if (subreportError != null) {
                        throw subreportError;
                    }
                    if (s.subreportError != null) {
                        throw s.subreportError;
                    }
                    DataFactory dataFactory = sDataSource.getDataFactory();
                    boolean hasNewData = false;
                    // Non-JDBC factories that provide data per instance load it through
                    // DatabaseUtils; per-instance JDBC data is fetched again only when its prompts
                    // changed; otherwise the original rows are copied and filtered.
                    if (!DatabaseUtils.useJdbcDriver(dataFactory) && dataFactory.getReportDataPerInstance()) {
                        DatabaseUtils.getReportData(s.getEngine());
                    } else if (dataFactory.getReportDataPerInstance() && !s.usesOwnData && s.promptsChanged()) {
                        // prompt data changed: reload data
                        sd.fetchData(db, sDataSource);
                        hasNewData = true;
                    } else {
                        if (sd.getDatabaseColumns() == null) {
                            sd.setDatabaseColumns(new ArrayList<>());
                        }
                        sd.setRowSource(RowSourceCopy.create(sd.getOriginalRowSource(), sd));
                        isArray = true;
                    }
                    // Areas, formulas and summaries from the previous instance are reset before
                    // the new one sorts its rows.
                    s.notifyAllAreas();
                    resetFormulas(s.formulaFields, 1);
                    s.getFormulaContext().reset();
                    sd.resetSummaryData();
                    sd.resetSummaryValues();

                    try {
                        sd.sortRowSource(isArray);
                        // With core data active and no new data, the sorted rows briefly stand in
                        // as the original rows while core data is applied.
                        if (!hasNewData && CoreDataSupport.isActive(getEngine())) {
                            RowSource origin = sd.getOriginalRowSource();
                            sd.setOriginalRowSource(sd.getRowSource());
                            DatabaseCore.apply(s);
                            sd.setOriginalRowSource(origin);
                        }

                        sd.calcSummaryFields();
                        if (sd.hasSummaryData()) {
                            sd.sortRowSource(true);
                            sd.calcSummaryFields();
                        }
                        sd.filterGroupSelection(s.getGroupSelection());
                    } catch (FetchStoppedException e) {
                        BaseUtils.error("Data fetching procedure was broken because the engine was stopped.");
                        s.engineStopped = true;
                        onSubreportSkipped(s, sw);
                        sw.dirty = false;
                        return 0;
                    }

                    sd.setUseLastValueCache(true);

                    // A subreport without rows and with suppression on takes no space.
                    if (s.getReportProperties().isSuppressIfNoRows() && sd.getRowCount() == 0) {
                        BaseUtils.info("SKIP SUBREPORT: " + s.getSummaryInfo().getReportTitle());
                        onSubreportSkipped(s, sw);
                        sw.dirty = false;
                        return 0;
                    }

                    s.getReportProperties().setPaperWidth(sw.getWidth());

                    sw.currentPage = 0;

                    // The subreport runs on its own thread; wait() frees this monitor so its run
                    // can start, and returns once it has handed over a page or finished.
                    ThreadPool.DEFAULT.startSubThread(s, new RenderSession(s));
                    try {
                        s.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                } catch (Exception e) {
                    // Any failure draws the subreport element alone, without content, and takes no
                    // extra space.
                    if (s.getSummaryInfo().getReportTitle() != null && s.getSummaryInfo().getReportTitle().length() > 0) {
                        BaseUtils.info("Unable to execute sub-report: '" + s.getSummaryInfo().getReportTitle() + "'");
                    } else {
                        BaseUtils.info("Unable to execute sub-report");
                    }
                    BaseUtils.printStackTrace(e);
                    drawSubreport(s, sw, sw.getHeight(), false, null);
                    sw.dirty = false;
                    return 0;
                } finally {
                    sd.setUseLastValueCache(true);
                }
            } else {
                if (s.pages == null) {
                    throw new RuntimeException("Internal error, pages is null for " + s);
                }
                if (!s.isFinished()) {
                    // wake up the subreport to render the next page
                    s.notify();
                    try {
                        s.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        if (s.engineStopped) {
            onSubreportSkipped(s, sw);
            sw.dirty = false;
            return 0;
        }

        // With fit-to-page, further pages mean the element continues into the next part of the
        // parent.
        boolean isCurrentPageFull = fitToPage && (!s.isFinished() || s.pages.getPageCount() - 1 > sw.currentPage);

        int ret;
        byte[] page;
        try {
            // Page heights are 0-based and page bytes 1-based, so incrementing in between reads
            // the height of index 0 and then page 1.
            int rowHeight = s.rowIndexes.elementAt(sw.currentPage++);
            // A blank single page with suppress-if-blank takes no space.
            if (rowHeight == 0 && !isCurrentPageFull && sw.isSuppressIfBlank()) {
                onSubreportSkipped(s, sw);
                sw.dirty = false;
                return 0;
            }
            ret = Math.max(rowHeight, sw.getHeight());
            page = s.getPageBytes(sw.currentPage);
        } catch (Throwable t) {
            if (BaseUtils.isDebug() && !(t instanceof ArrayIndexOutOfBoundsException)) {
                BaseUtils.debug(t);
            }
            onSubreportSkipped(s, sw);
            sw.dirty = false;
            return 0;
        }

        // A kept-together subreport that continues past this page and starts below page content
        // moves to the next page and starts again there.
        if (isCurrentPageFull && !currentDirty && currentY > rowCount && sw.isKeepTogether(this)) {
            sw.dirty = true;
            sw.currentPage = -1;
            onSubreportSkipped(s, sw);
            return 0;
        }

        drawSubreport(s, sw, ret, currentDirty, page);
        // The height counts from the element's y except on a continued part.
        if (!sw.dirty && ret > 0) {
            ret += sw.y;
        }
        // Staying dirty tells layoutSection to split the parent section.
        sw.dirty = isCurrentPageFull;
        return ret + BorderUtils.getBottomExtent(sw);
    }

    protected void onSubreportSkipped(ReportRenderer sub, Subreport sw) throws ReportException {
        // implemented by subclass
    }

    /**
     * Passes prompt values of the main report or of the subreport links to the prompts of the subreport.
     */
    private void linkPrompts(ReportRenderer sub, Subreport sw, ArrayList<PromptField> prefs) {
        for (int i = 0; i < prefs.size(); i++) {
            PromptField pf = prefs.get(i);
            // Only prompts with a source are linked: the main report prompt of the same name wins,
            // else the link at the same index.
            if (pf.source != null) {
                boolean linked = false;
                for (int n = 0; getPromptFields() != null && n < getPromptFields().length; n++) {
                    if (getPromptFields()[n].name.equalsIgnoreCase(pf.name)) {
                        linked = true;
                        pf.value = getPromptFields()[n].value;
                        BaseUtils.info("linking prompt value " + getPromptFields()[n].value + " from main report prompt field >"
                                + getPromptFields()[n].name + "< to subreport prompt field >" + pf.name + "<");
                        break;
                    }
                }
                if (!linked && sw.links != null && i < sw.links.length) {
                    pf.value = sw.links[i].getPromptField().value;
                    BaseUtils.info("linking link value " + pf.value + " from subreport link nr " + i + " to subreport prompt field >" + pf.name
                            + "<");
                }
            }
        }
    }

    synchronized void abortAndWait() {
        // Keeps waking the subreport until it finishes; once stopped, the subreport's next
        // beginPage ends its run.
        while (!isFinished()) {
            engineStopped = true;
            notify();
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public FontLayout getFontLayoutForElement(@Nonnull AbstractFontElement element, String hyperLink) {
        int style = FontAttributes.getStyle(element);
        return getFontLayoutByName(FontAttributes.getFontName(element), style, FontAttributes.getSize(element), hyperLink);
    }

    public FontLayout getFontLayoutByName(String face, int style, int size, String hyperLink) {
        // Font names are mapped unless native fonts are used.
        if (!EngineSettings.isUseNativeFonts()) {
            face = FontUtils.getFontMapping(face);
        }
        return FontCacheLocator.get().getFontCache().getFontLayout(face, style, size, false);
    }

    /**
     * Set the current element that is rendered.
     *
     * @param e the element
     */
    protected final void setCurrentElement(Element e) {
        currentElement = e;
    }

    /**
     * Get the last set current element.
     *
     * @return the element
     */
    protected Element getCurrentElement() {
        return currentElement;
    }

    /**
     * Render a chunk of text.
     *
     * @param chunk the chunk to render
     * @param x position
     * @param y position
     * @param chunkAngle rotation to apply
     */
    protected abstract void drawChunk(Chunk chunk, int x, int y, int chunkAngle);

    /**
     * Render a border around the given region.
     *
     * @param x position
     * @param y position
     * @param w width
     * @param h height
     * @throws ReportException may thrown by report formulas
     */
    void drawBorder(int x, int y, int w, int h, BorderProperties e) throws ReportException {
        // implemented by subclass
    }

    /**
     * Applies the hyperlink of the element to the given region.
     *
     * @param x coordinate of the left upper corner of the hyper link region
     * @param y coordinate of the left upper corner of the hyper link region
     * @param w width of the hyperlink region
     * @param h height of the hyperlink region
     * @param e element which hyper link should be applied
     * @param o output stream
     */
    protected void drawHyperlink(int x, int y, int w, int h, Element e, MemoryStream o) {
        // implemented by subclass
    }

    @Override
    public void addRun(int x, int y, int w, int h, String multi, String s) {
        // implemented by subclass
    }

    void onBeforeDrawBean() {
        // Empty implementation
    }

    /**
     * Draws the border of an element.
     *
     * @return the bottom y position of the element including its border
     * @throws ReportException
     */
    protected int drawBorderedElement(int left, int top, int width, int height, BorderProperties element, MemoryStream o) throws ReportException {
        // Each side with a line adds 35, and a shadow adds 15 where no right or bottom line is
        // set: four lines turn x 100 and width 1000 into 65 and 1070. The return value is the
        // designed bottom, extended by the shadow metrics from layout version 10.
        int p = top + height;

        if (BorderUtils.hasBorder(element)) {
            if (BorderUtils.getLeftLineStyle(element) != 0) {
                left -= 35;
                width += 35;
            }
            if (BorderUtils.getTopLineStyle(element) != 0) {
                top -= 35;
                height += 35;
            }
            int sr = BorderUtils.getRightLineStyle(element);
            int bs = BorderUtils.getBottomLineStyle(element);
            boolean isShadow = BorderUtils.hasDropShadow(element);

            if (sr != 0) {
                width += 35;
            }
            if (sr == 0 && isShadow) {
                width += 15;
            }
            if (bs != 0) {
                height += 35;
            }
            if (bs == 0 && isShadow) {
                height += 15;
            }

            drawBorder(left, top, width, height, element);

            if (isLayoutV10()) {
                p += ShadowMetrics.getExtraHeight(bs, isShadow);
            }
        }
        return p;
    }

    protected abstract int drawCrossTab(CrossTabRenderer crossTabRenderer, int height) throws ReportException;

    /**
     * Creates a Graphics object for painting.
     *
     * @return the graphics or null
     */
    protected Graphics2D createGraphics() {
        return null;
    }

    protected boolean supportsGraphics2D() {
        return true;
    }

    /**
     * Creates a Graphics object that draws into the given element.
     *
     * @param sa used to resolve position and size
     * @param freeVerticalSpace available height
     * @return the graphics or null
     */
    public Graphics2D getGraphics(Element sa, int freeVerticalSpace) {
        int width = sa.getWidth();

        Graphics2D base = createGraphics();
        // Only Graphics2D results are usable; otherwise null.
        if (base == null) {
            return null;
        }
        if (!(base instanceof Graphics2D)) {
            return null;
        }

        Graphics2D g2d;
        if (base instanceof GraphicsBase) {
            // Translates and clips by the element position, current position and offsets, each
            // divided by 15.
            AffineTransform at = AffineTransform.getTranslateInstance((sa.x + currentX + offsetX) / 15.0, (sa.y + currentY + offsetY) / 15.0);
            GraphicsBase g = (GraphicsBase)base;
            Shape clip = at.createTransformedShape(new Rectangle(0, 0, width / 15, freeVerticalSpace / 15));
            g.transform(at);
            g.setDeviceClip(clip);
            g2d = g;
        } else {
            g2d = base;
        }

        if (sa instanceof TextProperties) {
            int angle = ((TextProperties)sa).getTextRotation();
            if (angle != 0) {
                // For 90 and 270 the width and height swap, and the rotation pivot lies at half of
                // one side, so the text turns into the element's box; with width 3000 and space
                // 1500 at 90°, the pivot is (50, 50). Other angles log a warning.
                if (angle == 90 || angle == 270) {
                    int tmp = width;
                    width = freeVerticalSpace;
                    freeVerticalSpace = tmp;
                }
                int cordX = width / 15 / 2;
                int cordY = freeVerticalSpace / 15 / 2;
                switch (angle) {
                case 90:
                    cordY = cordX;
                    break;
                case 270:
                    cordX = cordY;
                    break;
                default:
                    BaseUtils.warning("Illegal rotation value in Element " + sa);
                    break;
                }
                g2d.rotate(-Math.toRadians(angle), cordX, cordY);
            }
        }

        return g2d;
    }

    protected void paintBean(JavaBean javaBean) {
        // The graphics are always disposed, even when painting fails.
        Graphics2D g2d = createGraphics();
        if (g2d == null) {
            return;
        }
        try {
            javaBean.paint(g2d);
        } finally {
            g2d.dispose();
        }
    }

    private void paintBeanAsImage(JavaBean javaBean, RenderState ru) {
        // The state from before the failed paint is restored before painting again as an image.
        try {
            restoreTransaction(ru);
        } catch (ReportException exception) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning(exception);
            }
        }

        javaBean.setPaintToImage(true);
        paintBean(javaBean);
    }

    final void drawBean(JavaBean jr, int height) throws ReportException {
        drawBorderedElement(jr.getX(), jr.getY(), jr.getWidth(), jr.getHeight(), jr, auxStream);
        drawHyperlink(jr.x, jr.y, jr.getWidth(), jr.getHeight(), jr, auxStream);

        onBeforeDrawBean();

        // store current transaction status for undo if painting failed
        boolean paintToImage = jr.isPaintToImage();
        RenderState ru = null;

        // A snapshot is taken only when the bean paints directly, so the image fallback can
        // restore it; a failure in image mode is rethrown.
        if (!paintToImage) {
            ru = createTransaction();
            recordTransaction(ru);
        }
        try {
            paintBean(jr);
        } catch (ClassCastException e) {
            if (paintToImage) {
                throw e;
            }
            paintBeanAsImage(jr, ru); // fallback using image rendering
        } catch (UnsupportedOperationException e) {
            if (paintToImage) {
                throw e;
            }
            paintBeanAsImage(jr, ru); // fallback using image rendering
        }
    }

    protected int drawRendererElement(ElementRenderer r) throws IllegalStateException, ReportException {
        return 0;
    }

    protected int drawAssistElement(ElementRenderer r) throws ReportException {
        return 0;
    }

    protected int drawSortKey(InteractiveSortKey key) throws ReportException {
        return 0;
    }

    /**
     * Returns true, if a custom page numbering is used.
     */
    public boolean usesCustomPageNumbering() {
        // Custom numbering is anything other than type 8 with mode 0.
        return getReportProperties().getPageNumberingType() != 8 || getReportProperties().getPageNumberingMode() != 0;
    }

    /**
     * Prepares the watermark for a new page.
     *
     * @param stream output stream
     */
    protected void prepareWaterMark(MemoryStream stream) throws ReportException {
        // implemented by subclass
    }

    protected void drawWaterMark(MemoryStream stream) throws ReportException {
        int oldY = currentY;

        try {
            // The watermark covers the whole page from the top; the previous y is restored
            // afterwards.
            currentY = 0;
            renderFixedBand(getWaterMarkBand(), lastPageNumber + footerHeight);
        } catch (RenderException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        } finally {
            currentY = oldY;
        }
    }

    /**
     * Returns the watermark band to be painted on each new page.
     */
    public RenderNode getWaterMarkBand() {
        if (waterMarkBand == null) {
            Area area = new Area(26, this);
            Section section = area.addSection();

            // Texts start at 1050 and repeat every 2100 while 250 more fit: a paper width of 11906
            // gives six texts, at 1050 to 11550.
            for (int left = 1050; left + 250 < getReportProperties().getPaperWidth(); left += 2100) {
                Text text = section.addText(left, 0, 250, 2100);
                text.setTextRotation(90);
                Paragraph para = text.addParagraph();
                TextPart part = para.addTextPart(LicenseKeyInfo.getCurrent().getWaterMark());
                para.setHorAlign(2);
                // The color's low 24 bits are random with the top byte fixed to 0x7F.
                part.setFontColor(random.nextInt(0x1000000) | 0x7F000000);
                part.setFontName("sansserif");
            }

            waterMarkBand = new RenderNode(reportHeaderBand.getContext(), area);
        }

        return waterMarkBand;
    }

    /**
     * Return a band that indicates that the page limit was exceeded.
     *
     * @return the band to display the message
     */
    private RenderNode getPageLimitBand() {
        // A new band of region type 25 is built for each call.
        Area area = new Area(25, this);
        Section section = area.addSection();
        Paragraph para = section.addText(0, 0, section.getWidth(), 2000).addParagraph();
        para.setHorAlign(2);
        TextPart part = para.addTextPart("Page limit exceeded.");
        part.setFontColor(0xACACFF);
        part.setFontSize(30);
        part.setFontStyle(1);
        return new RenderNode(reportHeaderBand.getContext(), area);
    }

    /**
     * Returns true if any database field or SQL expression field is used.
     */
    boolean hasUsedPrompts() {
        // True when any database field or SQL expression field is used.
        boolean usedPrompt = false;

        if (getDatabaseFieldList() != null) {
            for (int i = 0; i < getDatabaseFieldList().size(); i++) {
                if (getDatabaseFieldList().elementAt(i).isUsed()) {
                    usedPrompt = true;
                    break;
                }
            }
        }

        if (!usedPrompt && sqlFields != null) {
            for (int i = 0; i < sqlFields.length; i++) {
                if (sqlFields[i].isUsed()) {
                    return true;
                }
            }
            return usedPrompt;
        }

        return usedPrompt;
    }

    public final String getInitParam() {
        Properties props = getEngine().getUserProperties();
        // Null without user properties.
        return props == null ? null : props.getProperty("init");
    }

    /**
     * Creates the text that is shown for an on demand subreport.
     */
    protected Text createSubreportText(Subreport sw) throws ReportException {
        String subreportLabel = sw.bookmark;
        // Without a label, an empty one is shown.
        if (subreportLabel == null) {
            subreportLabel = "";
        }

        Text t = new Text(this, null);
        t.container = sw.container;

        t.addParagraph();
        Paragraph para = t.paragraphs[0];
        para.addTextPart(subreportLabel);

        para.horAlign = ElementUtils.getHorAlign(sw);
        TextPart frmlText = (TextPart)para.parts[0];

        t.x = sw.x;
        t.y = sw.y;
        t.width = sw.getWidth();
        t.height = sw.getHeight();

        t.bottomLineStyle = BorderUtils.getBottomLineStyle(sw);
        t.topLineStyle = BorderUtils.getTopLineStyle(sw);
        t.leftLineStyle = BorderUtils.getLeftLineStyle(sw);
        t.rightLineStyle = BorderUtils.getRightLineStyle(sw);

        t.foreColor = BorderUtils.getForeColor(sw);
        t.setBackColor(BorderUtils.getBackColor(sw));

        t.canGrow = sw.isCanGrow();
        t.canGrowCount = sw.getCanGrowCount();
        t.dropShadow = BorderUtils.hasDropShadow(sw);
        t.setTextRotation(TextPropertiesHelper.getTextRotation(sw));
        t.setGlyphOrientation(TextPropertiesHelper.getGlyphOrientation(sw));
        t.setVerAlign(ElementUtils.getVerAlign(sw));
        frmlText.fontColor = sw.getFontColor(this);
        frmlText.fontName = FontAttributes.getFontName(sw);
        frmlText.bold = sw.isBold();
        frmlText.italic = sw.isItalic();
        frmlText.underline = sw.isUnderline(this);
        frmlText.strikeout = sw.isStrikeout(this);
        frmlText.fontSizeTwips = FontAttributes.getSize(sw);

        Properties props = getEngine().getUserProperties();
        if (props != null) {
            String server = props.getProperty("http_server_port");
            // The link is built only when a server address is known and the command is not export;
            // the export format is dropped from a copy of the properties.
            if (server != null && !"export".equals(props.get("cmd"))) {
                Properties copy = (Properties)props.clone();
                copy.remove("export_fmt");
                t.hyperlinkUrl = server + copy.getProperty("application_context", "") + copy.getProperty("context", "/") + "?"
                        + ReportKeyFactory.getRelevantParamsNoSort(copy) + "&subreport_ondemand=" + sw.hyperlinkUrl + "&init="
                        + getInitParam();
            } else {
                t.hyperlinkUrl = null;
            }
        } else {
            t.hyperlinkUrl = null;
        }
        // Without a link, the tooltip says that no subreport link exists.
        if (t.hyperlinkUrl == null) {
            t.setToolTipsText(ReportingServerPlugin.MSG.getMsg("NoSubReportLink", new Object[0]));
        } else {
            t.setToolTipsText(ElementUtils.getToolTipText(sw));
        }

        return t;
    }

    /**
     * Shrinks the image if it does not fit on the page.
     *
     * @return the image, a scaled copy or null if nothing is visible
     */
    protected Image scaleImage(Image image, Rectangle rectangleInch, Rectangle rectangleTwips) {
        // A null image gives null; other images are queried through ImageUtils before their size
        // is read.
        if (image == null) {
            return null;
        }
        if (!(image instanceof BufferedImage)) {
            ImageUtils.getImageStatus(image);
        }
        int orix = image.getWidth(ImageUtils.observer);
        int oriy = image.getHeight(ImageUtils.observer);
        int x = orix;
        int y = oriy;

        ReportProperties reportProperties = getReportProperties();
        int pageSizeX = reportProperties.getPaperWidth();
        int pageSizeY = reportProperties.getPaperHeight();

        // Main reports measure against the page inside the margins. A subreport whose parent page
        // has content is limited to the height left in the parent body, unless the parent section
        // has region type 26.
        if (isMainReport()) {
            pageSizeX -= reportProperties.getMarginLeft() + reportProperties.getMarginRight();
            pageSizeY -= reportProperties.getMarginTop() + reportProperties.getMarginBottom();
        } else if (parentRenderer.currentSection.regionType != 26 && parentRenderer.isPageFull()) {
            ReportProperties parentProperties = parentRenderer.getReportProperties();
            int parentSizeX = parentProperties.getPaperHeight() - (parentProperties.getMarginLeft() + parentProperties.getMarginRight());
            pageSizeY = parentRenderer.lastPageNumber - parentRenderer.rowCount;
        }

        // Overflow to the right shrinks the image in proportion: 400 pixels over 6000 twips, cut
        // to 3000, gives 200 pixels.
        if (rectangleTwips.x + rectangleTwips.width > pageSizeX) {
            int newX = pageSizeX - rectangleInch.x - currentX;
            x = x * newX / rectangleTwips.width;
            rectangleTwips.width = newX;
            rectangleInch.width = newX;
        }
        // Height is shrunk only in main reports, and only while the page has no content yet.
        if (!isSubreport() && rectangleTwips.y + rectangleTwips.height + currentY > pageSizeY && !isPageFull()) {
            int newY = pageSizeY - rectangleInch.y - currentY;
            y = y * newY / rectangleTwips.height;
            rectangleTwips.height = newY;
            rectangleInch.height = newY;
        }

        // The original image is returned when no shrinking was needed; nothing left to show gives
        // null.
        if (y > 0 && x > 0) {
            if (x >= orix && y >= oriy) {
                return image;
            }
            return ImageScaler.scale(image, x, y, 1, 1);
        }
        return null;
    }

    protected TransactionList getTransactionList() {
        return this.transactions;
    }

    private void setFinished(boolean finished) {
        this.finished = finished;
    }

    boolean isFinished() {
        return finished;
    }

    boolean hasPages() {
        return pages != null;
    }

    @SuppressWarnings("unchecked")
    public T getParentRenderer() {
        return (T)parentRenderer;
    }

    protected void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    boolean isDataReady() {
        return dataReady;
    }

    void setPageOffset(int offset) {
        this.pageOffset = offset;
    }

    int getPageOffset() {
        return pageOffset;
    }

    public void setUsingTotalPages(boolean usesTotalPages) {
        this.usesTotalPages = usesTotalPages;
        // The output is told as well, so it keeps room for total page numbers.
        pages.setUsingTotalPage();
    }

    public boolean isUsingTotalPages() {
        return usesTotalPages;
    }

    void setPageFlag(boolean pageFlag) {
        this.pageFlag = pageFlag;
    }

    void setDrillDownItems(ArrayList<FieldValueException> instances) {
        this.drillDownItems = instances;
    }

    protected ArrayList<FieldValueException> getDrillDownItems() {
        return drillDownItems;
    }

    protected boolean canRender(String s, FontContext context) {
        return true;
    }

    void addChart(ChartPlaceholder chart) {
        charts.add(chart);
    }

    void replaceCharts() {
        for (int i = 0; i < charts.size(); i++) {
            ChartConverter.replaceChart((ChartPlaceholder)charts.get(i));
        }

        if (subReports != null) {
            for (int n = 0; n < subReports.size(); n++) {
                subReports.get(n).replaceCharts();
            }
        }
    }

    public boolean isEngineStopped() {
        // Answers from flags alone, independent of engineStopped.
        return flags == -1;
    }

    /* Returns the timezone of the client if configured. */
    public TimeZone getTimeZone() {
        // Looked up once; null when the setting is off or no time zone is given, and
        // TimeZone.getTimeZone yields GMT for an unknown id.
        if (!timeZoneResolved) {
            timeZoneResolved = true;
            if (useClientTimezone.get()) {
                Properties props = getEngine().getUserProperties();
                if (props != null) {
                    String timezone = props.getProperty("timezone");
                    if (timezone != null && timezone.length() > 0) {
                        timeZone = TimeZone.getTimeZone(timezone);
                    }
                }
            }
        }
        return timeZone;
    }

    public ReportDataHandler getDataHandler() {
        return dataHandler;
    }

    public GroupTree getGroupTree() {
        return groupTree;
    }

    /**
     * Sets the group tree.
     *
     * @param newTree the group tree
     */
    public void setGroupTree(GroupTree newTree) {
        groupTree = newTree;
    }

    /**
     * Returns the first group level of the report body: 1 for subreports, 2 for main reports.
     */
    public int getBaseLevel() {
        return baseLevel;
    }

    public List<Field> getDatabaseColumns() {
        return getDataHandler().getDatabaseColumns();
    }

    public boolean isSupportsGroupTree() {
        return false;
    }

    public double getProgress() {
        // y as a fraction of the body height.
        return (double)currentY / lastPageNumber;
    }

    void setCurrentX(int currentX) {
        this.currentX = currentX;
    }

    protected int getCurrentX() {
        return currentX;
    }

    protected void setCurrentY(int currentY) {
        this.currentY = currentY;
    }

    protected int getCurrentY() {
        return currentY;
    }

    protected void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    protected int getOffsetX() {
        return offsetX;
    }

    protected void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    protected int getOffsetY() {
        return offsetY;
    }

    @Override
    public void setMethodProvider(MethodProvider methodProvider) {
        // The provider is also passed to each subreport's formula context.
        super.setMethodProvider(methodProvider);
        if (isMainReport() && subReports != null && subReports.size() > 0) {
            for (ReportRenderer subrenderer : subReports) {
                subrenderer.getFormulaContext().setMethodProvider(methodProvider);
            }
        }
    }

    public boolean usesFractionalMetricsForHTML() {
        return true;
    }

    protected RenderItem @Nonnull [] getAreas() {
        return areas;
    }

    public @Nonnull QueueState getQueueState() {
        return queueState;
    }

    public FetchCache getFetchCache() {
        if (fetchCache == null) {
            fetchCache = new FetchCache(this);
        }
        return fetchCache;
    }

    public static boolean isLayoutV10() {
        return compatibilityLevel.get() >= 10;
    }

    public void addResource(@Nonnull String name, byte @Nonnull [] bytes) {
        // no-op
    }

    @Override
    public ReportBase getParentReport() {
        return getParentRenderer();
    }

    @Override
    public GroupedRowSource getRowContext() {
        return getDataHandler();
    }

    /** the counter of the renderer instances, for the ids of the renderers */
    private static final java.util.concurrent.atomic.AtomicInteger INSTANCE_COUNTER = new java.util.concurrent.atomic.AtomicInteger();

    /** the id of this renderer, unique in the running application; the parser uses it to keep the state of each report apart */
    final int instanceId = INSTANCE_COUNTER.incrementAndGet();

    /**
     * Called after sections were added or removed, so that the cached list of sections is built again.
     */
    void sectionsChanged() {
        clearSections();
    }

    /**
     * Returns the groups of the report, including the report and page area pairs.
     *
     * @return the groups
     */
    Group[] getGroupArray() {
        return getGroups();
    }

    /**
     * Returns whether the first group holds the page header and page footer, before the report header and footer, as
     * in a main report.
     *
     * @return true if the report has the page area pair
     */
    boolean hasAdditionalGroup() {
        Group[] groups = getGroups();
        // True only when there is more than one group and the first has component type 24.
        return groups.length > 1 && groups[0] != null && groups[0].getComponentType() == 24;
    }

    /**
     * Returns whether this is the renderer of the main report.
     *
     * @return true if the renderer has no parent renderer
     */
    public boolean isRootRenderer() {
        return getParentRenderer() == null;
    }

    /**
     * Prepares the rendering before the data is fetched: the translations, the renderer and the layout.
     *
     * @throws ReportException if the report can not be prepared
     */
    void prepareRendering() throws ReportException {
        // Same order as in run(): translations, renderer, layout.
        applyTranslations();
        initRenderer();
        prepareLayout();
    }

    /**
     * Returns the font layout of a font.
     *
     * @param face the font name
     * @param style the style flags
     * @param size the size in twips
     * @param text the text that is shown with the font
     * @return the font layout
     */
    public FontLayout getFontLayout(String face, int style, int size, String text) {
        return getFontLayoutByName(face, style, size, text);
    }

    /**
     * Returns the font layout of a field element.
     *
     * @param element the element
     * @param text the text that is shown with the font
     * @return the font layout
     */
    public FontLayout getElementFontLayout(FieldElement element, String text) {
        return getFontLayoutForElement(element, text);
    }

    /**
     * Checks whether a font can show a text, so that the font of an element can be used again.
     *
     * @param text the text
     * @param fontContext the font
     * @return true if the font can show every character of the text
     */
    public boolean acceptsFont(String text, FontContext fontContext) {
        FontLayout layout = fontContext.getFontLayout();
        // Without a layout the font is rejected; without text, any layout is accepted.
        if (layout == null || text == null) {
            return layout != null;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!layout.canDisplay(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the value of a field element is not shown and only takes its space.
     *
     * @param element the element
     * @return true if the element is hidden for the current record
     */
    public boolean shouldSkipValue(FieldElement element) {
        return ElementUtils.isHidden(element);
    }

    /**
     * Returns the provider of the field values, the data handler.
     *
     * @return the data handler
     */
    public ReportDataHandler getFieldValueProvider() {
        return getDataHandler();
    }

    /**
     * Returns whether the report is rendered just now.
     *
     * @return true while the report is not finished
     */
    public boolean isRunning() {
        return !isFinished();
    }

    /**
     * Returns the context against which relative image references of HTML content are resolved.
     * @return the URL of the report file, or null
     */
    public URL getImageContext() {
        return getReportURL();
    }

    /**
     * Returns the location of the report file.
     *
     * @return the URL of the report
     */
    public URL getReportURL() {
        return baseUrl;
    }

    /**
     * Returns the date and time when the report is printed.
     *
     * @return the print date
     */
    public @Nonnull Date getPrintTime() {
        Date date = getReportDate();
        // Without a report date, the current time is taken at each call.
        return date != null ? date : new Date();
    }

    /**
     * Returns the date and time when the report is printed, the same as {@link #getPrintTime()}.
     *
     * @return the print date
     */
    public @Nonnull Date getCurrentDate() {
        return getPrintTime();
    }

    /**
     * Returns the times that the report needed.
     *
     * @return the statistics of the engine
     */
    public RenderStatistics getRenderStatistics() {
        return (RenderStatistics)getEngine().getStatistics();
    }

    /** the name of the database product of the connection, for the formulas */
    public String databaseProductName;

    /** the version of the database product of the connection, for the formulas */
    public String databaseProductVersion;

    /** the name of the database engine of the connection, for the formulas */
    public String engineName;

    /** the formula that is evaluated with the data of a core data file, null if none */
    private transient FormulaField currentFormula;

    /**
     * Returns whether the report runs in a designer, where formulas are only checked and not executed.
     *
     * @return true in a designer
     */
    public boolean isDesignMode() {
        return com.inet.report.util.EngineUtils.isDesigner();
    }

    /**
     * Sets the formula that is evaluated with the data of a core data file.
     *
     * @param formula the formula or null
     */
    public void setCurrentFormula(FormulaField formula) {
        currentFormula = formula;
    }

    /**
     * Sets the formula that is evaluated with the data of a core data file, the same as
     * {@link #setCurrentFormula(FormulaField)}.
     *
     * @param formula the formula or null
     */
    public void setFormulaField(FormulaField formula) {
        setCurrentFormula(formula);
    }

    /**
     * Evaluates a formula for a field.
     *
     * @param formula the formula
     * @param field the field that triggers the evaluation
     * @return the result
     * @throws ReportException if the formula fails
     */
    public Object evaluateFormula(FormulaField formula, Field field) throws ReportException {
        return formula.evaluate(field, null);
    }

    /**
     * Evaluates a formula with a value, for example the value of a group for a group name formula.
     *
     * @param formula the formula
     * @param value the value that the formula gets as default
     * @return the result
     * @throws ReportException if the formula fails
     */
    public Object evaluateFormula(FormulaField formula, PromptValue value) throws ReportException {
        return formula.evaluate(null, value.getValue());
    }

}
