package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * A name tree is a common data structure for associating keys and values in a PDF file, similar to a dictionary but more
 * efficient for large datasets. (exp. Embedded files, destinations).
 *
 * Its structure consists of a balanced tree with 2-32 children at each node. Each leaf node contains a series of keys and
 * their corresponding values, and each non-leaf node defines the range of its children via limit keys.
 *
 * Currently, this implementation has only one level and does not support intermediate nodes.
 */
public class NameTree
{

  @Nonnull
  private final PdfContext document;

  /**
   * Root nodes in creation order. It holds at most one /EmbeddedFiles node and one /Dests node,
   * because each is created only on its first add call.
   */
  @Nonnull
  private final List<NameTreeNode> nameTrees = new ArrayList<>();

  /**
   * Null until the first addEmbeddedFile call. Callers of getEmbeddedFiles must handle null.
   */
  private NameTreeNode embeddedFiles;

  /**
   * Null until the first addDestination call.
   */
  private NameTreeNode destinations;

  /**
   * Creates a new NameTree instance.
   *
   * @param document PdfContext that this NameTree belongs to
   */
  public NameTree( PdfContext document )
  {
    this.document = document;
  }

  /**
   * Returns the {@link NameTreeNode} that contains file specifications for embedded files.
   *
   * @return NameTreeNode with the "/EmbeddedFiles" key, or null if no embedded files have been added yet
   */
  public NameTreeNode getEmbeddedFiles()
  {
    return embeddedFiles;
  }

  /**
   * Adds an embedded file to the name tree.
   * <p>
   * This method creates a "/EmbeddedFiles" {@link NameTreeNode} the first time it's called.
   * For subsequent calls, it adds the file to the existing embedded files node.
   *
   * @param fileSpec The {@link FileSpecification} of the file to embed.
   */
  public void addEmbeddedFile( FileSpecification fileSpec )
  {
    if( embeddedFiles == null )
    {
      // Assigning inside add keeps the field and the list pointing at the same node. Later calls
      // skip this branch and reuse that node.
      nameTrees.add( embeddedFiles = new NameTreeNode( document, "/EmbeddedFiles" ) );
    }
    embeddedFiles.addEntry( fileSpec );
  }

  /**
   * Adds a Destination to the name tree.
   * <p>
   * This method creates a "/Dests" {@link NameTreeNode} the first time it's called.
   * For subsequent calls, it adds the destination to the existing node.
   *
   * @param name The name of the destination.
   * @param writer A consumer that writes the value for this destination to a MemoryStream.
   */
  public void addDestination( @Nonnull String name, @Nonnull Consumer<@Nonnull MemoryStream> writer )
  {
    if( destinations == null )
    {
      nameTrees.add( destinations = new NameTreeNode( document, "/Dests" ) );
    }
    // The writer is not called here. It runs each time this node's dictionary body is written, so
    // the value reflects state at write time.
    destinations.addEntry( new NameEntry()
    {
      @Override
      public @Nonnull String getName()
      {
        return name;
      }

      @Override
      public void writeValue( @Nonnull MemoryStream output )
      {
        writer.accept( output );
      }
    } );
  }

  /**
   * Returns all the root nodes of the name tree.
   *
   * @return A list of {@link NameTreeNode} objects.
   */
  @Nonnull
  List<NameTreeNode> getNameTrees()
  {
    // Returns the live list, not a copy, so changes made by callers affect what gets written.
    return nameTrees;
  }

  /**
   * Represents a single node in the name tree.
   * <p>
   * This class extends {@link PdfStructure} as the node is represented as a PDF dictionary.
   */
  static class NameTreeNode extends PdfStructure
  {

    private List<NameEntry> entries = new ArrayList<>();

    private String key;

    /**
     * Creates a new node.
     *
     * @param context The document context.
     * @param key The root key.
     */
    NameTreeNode( PdfContext context, String key )
    {
      // Foot storage registers the node with the registry at construction, so it already has an
      // object number before any entry is added.
      super( context, StorageType.INDIRECT_FOOT );
      this.key = key;
    }

    /**
     * Adds an entry to this node.
     *
     * @param entry The entry to add.
     */
    void addEntry( @Nonnull NameEntry entry )
    {
      entries.add( entry );
    }

    /**
     * Returns the base key.
     *
     * @return The base key.
     */
    String getKey()
    {
      return key;
    }

    /**
     * Returns a list of all entries in this node.
     *
     * @return The list of entries.
     */
    List<NameEntry> getEntries()
    {
      return entries;
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
      stream.writeASCII( "/Names [ " );

      // Entries are written sorted by name. A name added twice is written once, with its last added
      // value.
      TreeMap<String, NameEntry> sorted = new TreeMap<>();
      for( NameEntry entry : entries )
      {
        sorted.put( entry.getName(), entry );
      }
      for( NameEntry entry : sorted.values() )
      {
        // Each pair is written as the key string, a space, then whatever the entry writes as its
        // value.
        StreamWriter.writeString( entry.getName().getBytes(), stream, getObjectNumber(), getDocument() );
        stream.write( ' ' );
        entry.writeValue( stream );
      }
      stream.writeASCII( "]" );

    }

  }

  /**
   * Represents a single key-value pair in a node's "/Names" array.
   */
  interface NameEntry
  {

    /**
     * Returns the name of this entry.
     *
     * @return The entry's name.
     */
    @Nonnull
    String getName();

    /**
     * Writes the value of this entry to the provided stream.
     *
     * @param output The stream to write the value to.
     */
    void writeValue( @Nonnull MemoryStream output );

  }

}
