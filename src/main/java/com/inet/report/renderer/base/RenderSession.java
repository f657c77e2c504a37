package com.inet.report.renderer.base;

import com.inet.annotations.InternalApi;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaContextProvider;
import com.inet.report.GroupedRowSource;
import com.inet.report.ReportRenderer;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * This is an internal session that is used for the rendering process and provides data of the render process.
 *
 */
@InternalApi
public class RenderSession extends BaseRunnableSession {

    /**
     * The renderer that are initiate this session.
     */
    @Nonnull
    private final ReportRenderer<?> renderer;

    /**
     * Holds one state per element. Putting a state again for the same element replaces the earlier
     * one. The map is never cleared here, so states live as long as the session.
     */
    private final HashMap<Element, ElementRenderer<? extends Element>> elementStates;

    private GroupedRowSource dataProvider;

    /**
     * @param renderer the ReportRenderer
     */
    public RenderSession( @Nonnull ReportRenderer<?> renderer ) {
        this.renderer = renderer;
        elementStates = new HashMap<Element, ElementRenderer<? extends Element>>();
    }

    /**
     * Only delegates to the base class and adds no behaviour of its own.
     */
    @Override
    public void copyThreadLocal() {
        super.copyThreadLocal();
    }

    /**
     * Overwritten to start the time measurement and inform the RenderStatistics.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setThreadLocal() {
        // The timer starts before the session is bound to the thread. resetThreadLocal stops it
        // only after unbinding, so the measured span covers the whole time the session is active.
        renderer.getRenderStatistics().startCpuTimer();
        super.setThreadLocal();
    }

    /**
     * Overwritten to stop the time measurement and inform the RenderStatistics.
     * 
     * {@inheritDoc}
     */
    @Override
    public void resetThreadLocal() {
        super.resetThreadLocal();
        renderer.getRenderStatistics().stopCpuTimer();
    }

    /**
     * @return the current session
     */
    public static @Nonnull RenderSession getCurrent() {
        RunnableSession current = SessionLocator.getCurrent();
        // Throws rather than returning null. Callers that may run outside a render session should
        // check exists() first.
        if( !( current instanceof RenderSession ) ) {
            throw new IllegalStateException(
                "There is no current RenderSession! The active session is of type '" + current.getClass() + "'" );
        }
        return (RenderSession)current;
    }

    /**
     * @return true, if the current session exists.
     */
    public static boolean exists() {
        // SessionLocator.exists() is asked first, so getCurrent() is only consulted when some
        // session is present.
        return SessionLocator.exists() && SessionLocator.getCurrent() instanceof RenderSession;
    }

    /**
     * Return the engine of the main report.
     * 
     * @return the engine
     * @see #getEngine()
     */
    public Engine getMainEngine() {
        // A subreport renderer reports its parent renderer's engine. The lookup goes up exactly
        // one level.
        if( renderer.isRootRenderer() ) {
            // render the root engine
            return renderer.getEngine();
        }
        return renderer.getParentRenderer().getEngine();
    }

    /**
     * Return the current engine instance. The engine could be changed while rendering or rendering subreports.
     * 
     * @return the active engine
     * @see #getMainEngine()
     */
    public Engine getEngine() {
        return renderer.getEngine();
    }

    /**
     * Hold the state for the element. The state is up to the element. For example the crosstab have build the
     * calculated crosstab and a CrosstabRenderer as state.
     * 
     * @param el The element
     * @param state The state for the element.
     */
    public void putElementState( Element el, ElementRenderer<? extends Element> state ) {
        elementStates.put( el, state );
    }

    /**
     * Returns the state for the element. The state is up to the element. For example the crosstab have build the
     * calculated crosstab and a CrosstabRenderer as state.
     * 
     * @param el The element
     * @return The state for the element.
     */
    public ElementRenderer<? extends Element> getElementState( Element el ) {
        return elementStates.get( el );
    }

    /**
     * @param defaultProvider the default DataProvider
     * @return the GroupedRowSource that provides the data for the active renderer.
     */
    public GroupedRowSource getDataProvider( FormulaContextProvider defaultProvider ) {
        // A null provider means the renderer's own data handler is active, so the default
        // provider's row context is used. In that case defaultProvider must not be null.
        if( dataProvider == null ) {
            return defaultProvider.getRowContext();
        }
        return dataProvider;
    }

    /**
     * Sets the dataProvider that provide the data for the active renderer.
     * 
     * @param dataProvider the DataProvider
     */
    public void setDataProvider( GroupedRowSource dataProvider ) {
        // Passing the renderer's own data handler stores null. That keeps getDataProvider on the
        // default path. Passing null has the same effect.
        this.dataProvider = (dataProvider == renderer.getDataHandler()) ? null : dataProvider;
    }

    /**
     * @return the comparison of field values of this session
     */
    public @Nonnull ValueFormatter getFormatter() {
        return ValueFormatter.INSTANCE;
    }

    /**
     * Compares field values, for example to find a value that repeats the previous one.
     */
    public static final class ValueFormatter {

        static final ValueFormatter INSTANCE = new ValueFormatter();

        private ValueFormatter() {
        }

        /**
         * Compares two values: numbers by their value, comparable values of one class by their order, others by
         * equality.
         * @param value1 the first value, may be null
         * @param value2 the second value, may be null
         * @return 0 if the values are equal, else a negative or positive number
         */
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        public int compareValue( Object value1, Object value2 ) {
            if( value1 == value2 ) {
                return 0;
            }
            if( value1 == null ) {
                return -1;
            }
            if( value2 == null ) {
                return 1;
            }
            if( value1 instanceof Number && value2 instanceof Number ) {
                return Double.compare( ((Number)value1).doubleValue(), ((Number)value2).doubleValue() );
            }
            if( value1 instanceof Comparable && value1.getClass() == value2.getClass() ) {
                return ((Comparable)value1).compareTo( value2 );
            }
            if( value1.equals( value2 ) ) {
                return 0;
            }
            int result = String.valueOf( value1 ).compareTo( String.valueOf( value2 ) );
            // different values with the same text are not equal
            return result != 0 ? result : 1;
        }
    }
}
