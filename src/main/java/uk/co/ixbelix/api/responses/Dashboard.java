/*
 * Dashboard payload made of sections plus popular and newest gif lists.
 */
package uk.co.ixbelix.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import uk.co.ixbelix.models.DashboardSection;
import uk.co.ixbelix.models.Gif;

/**
 * Dashboard data containing sections
 */
public class Dashboard
{
  public List<DashboardSection> sections;
  public List<Gif>              popular;
  /**
   * Mapped from the JSON key new, which is a reserved word in Java and cannot be a field name.
   */
  @SerializedName("new")
  public List<Gif>              newItems;
}
