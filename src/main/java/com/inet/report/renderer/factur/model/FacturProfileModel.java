package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model of one profile level: its node tree, namespaces, display texts and the validator for
 * documents of that level. Listeners registered here are told when the required state of nodes
 * changes.
 */
@InternalApi
public interface FacturProfileModel {

  /**
   * Gets the implementation of the interface {@link Validator}. Never null.
   */
  public Validator getValidator();

  /**
   * Gets the root of the model
   * 
   * @return the root node
   */
  public FacturModelNode getRoot();

  /**
   * Gets the XRechnung data level
   * 
   * @return the XRechnung data level
   */
  public ProfileLevel getLevel();

  /**
   * Return the namespaces of this profile model
   * 
   * @return the namespaces for all nodes
   */
  public List<Namespace> getNamespaces();

  /**
   * See {@link FacturModelNode#getDisplayName()}.
   * 
   * @param node the model node
   * @return display name or null if not found
   */
  public String getName( FacturModelNode node );

  /**
   * See {@link FacturModelNode#getDescription()}.
   * 
   * @param node the model node
   * @return node description or null if not found
   */
  public String getDescription( FacturModelNode node );

  /**
   * Get a model node, be it an element or an attribute.
   * 
   * @param path is the *model* path, not the database path. Note that for example for anchor the path does not lead any
   *            further.
   * @return the node, null if the path is invalid
   */
  public @Nullable FacturModelNode getNode( ModelPath path );

  /**
   * Adds a listener for required nodes. Beware, anchor with abstract anchor must not return related nodes/nodesets.
   * 
   * @param listener the listener to add
   */
  public void addRequiredChangesListener( @Nonnull RequiredChangesListener listener );

  /**
   * Removed the listener
   * 
   * @param listener the listener to remove
   */
  public void removeRequiredChangesListener( @Nonnull RequiredChangesListener listener );

  /**
   * Callback for changes of the required state of model nodes, registered with
   * addRequiredChangesListener.
   */
  @InternalApi
  public interface RequiredChangesListener {

    /**
     * Receives all nodes whose required state changed in one step; anchors with an abstract anchor
     * do not report related nodes here.
     */
    public void requiredStateChanged( List<FacturModelNode> changedNodes );
  }
}
