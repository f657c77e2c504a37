package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Nodes of all model nodes, part of model. In addition to the XML/DOM structure that distinguishes between element and
 * attribute(-list) the nodes simply all have the same structure.
 */
@InternalApi
public interface FacturModelNode {

  /**
   * Get all direct childs of this node.
   * 
   * @return list of childs or an empty list, never null.
   */
  public @Nonnull List<? extends FacturModelNode> getChildren();

  /**
   * Get the parent of this node.
   * 
   * @return the parent or null
   */
  public @Nullable FacturModelNode getParent();

  /**
   * Get the name of the node, especially without namespace. The XML names may vary between profiles.
   * 
   * @return the name, never null
   */
  public @Nonnull String getName();

  /**
   * Get the content type of this node.
   * 
   * @return the type, null if the node has children only and must not have any content.
   */
  public ContentType getType();

  /**
   * min occurances of this node in its parent
   * 
   * @return usually 0, 1 or 2
   */
  public int getMinOccurrence();

  /**
   * See {@link #getMinOccurrence()}. -1 stands for unlimited.
   * 
   * @return max occurance
   */
  public int getMaxOccurrence();

  /**
   * Any node with a minimum occurrence of 1 is mandatory.
   * 
   * @return if node is semantically required for one of the profiles
   */
  public boolean isRequired();

  /**
   * Simple helper functions.
   * 
   * @return false for any node, S.a. {@link #getName()}
   */
  public boolean isAttribute();

  /**
   * Get the (database name of the) namespace of this node.
   * 
   * @return the namespace, never null
   */
  public @Nonnull Namespace getNamespace();

  /**
   * Each node has a unique path to identify it.
   * 
   * @return the path
   */
  public @Nonnull ModelPath getPath();

  /**
   * Allows to set the path at runtime. This is necessary for anchors (usage of another node that might have children)
   * that replace the path and all paths of the children with its own path.
   * 
   * @param path is the new path for this node. If an anchor is replaced, the type of path changes as well
   */
  public void setPath( ModelPath path );

  /**
   * Gets a name from the model that can be used for display (i.e. UI / GUI). All names are in english.
   * 
   * @return the name or null
   */
  public @Nullable String getDisplayName();

  /**
   * Gets a description text from the model that can be used for display (i.e. UI / GUI). The description for the
   * prefered profile might be returned.
   * 
   * @return the description
   */
  public @Nullable String getDescription();

  /**
   * Gets the names of the business terms that are part of the description.
   * 
   * @return list of business terms or null/empty
   */
  public @Nullable List<String> getBusinessTerms();

  /**
   * This method should only be called for by the validator and only for existing nodes. And only if the node is used
   * (i.e. connected to a field). This will reduce the list of missing mandatory nodes. (Validation might write to
   * unused nodes to create the complete file.) It is allowed to set the used state of unused nodes.
   * 
   * @param used state to node status
   */
  public void setUsed( boolean used );

  /**
   * Assigns a node number that helps to reconstruct the order of the nodes after processing. I.e. any algorithm that
   * modifies the list of childs can reconstruct the order with the help of the node numbers.
   * 
   * @param num the number
   */
  public void setNodeNumber( int num );

  /**
   * @see #setNodeNumber(int)
   * @return the node number
   */
  public int getNodeNumber();

  /**
   * Creates a copy of this node.
   * 
   * @return the copy, never null
   */
  public @Nonnull FacturModelNode copy();
}
