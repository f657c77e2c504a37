// Small working replacement for the graphics library's recording store: the command list that a buffered graphics
// and all graphics created from it write to, with the transforms the producer applied from outside.
package com.inet.graphics.buffered;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The shared recording of a buffered graphics and its children.
 */
public class BufferedGraphicsProvider {

    private final List<BufferedGraphicsCommand> list = new ArrayList<>();

    private final Map<Integer, AffineTransform> transformMap = new TreeMap<>();

    private int lastId;

    /**
     * Returns the recorded commands; the list may be edited before replay.
     * @return the commands
     */
    public List<BufferedGraphicsCommand> getList() {
        return list;
    }

    /**
     * Notes a transform that the producer of the drawing applied to fit it into its place; it is stored with the
     * position of the next command.
     * @param transform the transform
     */
    public void addToTransformMap( AffineTransform transform ) {
        transformMap.put( list.size(), new AffineTransform( transform ) );
    }

    /**
     * Returns the transforms by the position of the command they apply from.
     * @return the transforms
     */
    public Map<Integer, AffineTransform> getTransformMap() {
        return Collections.unmodifiableMap( transformMap );
    }

    /**
     * Returns the id for the next created graphics.
     * @return the id
     */
    int nextId() {
        return ++lastId;
    }

    /**
     * Records a command.
     * @param command the command
     */
    void add( BufferedGraphicsCommand command ) {
        list.add( command );
    }
}
