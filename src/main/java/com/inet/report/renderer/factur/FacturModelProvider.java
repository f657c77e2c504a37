package com.inet.report.renderer.factur;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ProfileLevel;

/**
 * A interface for a class that provides access to models of the zugferd spcification
 */
@InternalApi
public interface FacturModelProvider {

  /**
   * Creates a new model for the specific profile level.
   *
   * @param level the profile level
   * @return the profile model or null if not available.
   */
  FacturProfileModel getProfileMode( ProfileLevel level );

  /**
   * returns all data from a profile mode file.
   *
   * @param level data from this level
   * @param path specific data
   * @return all data from a profile mode file or null if not available.
   */
  String getProfileData( ProfileLevel level, String path );

}
