package uk.co.ixbelix.models;

import java.util.List;

/**
 * One titled group of GIFs on the dashboard.
 */
public class DashboardSection
{
  public int       id;
  public String    pageTitle;
  public String    subTitle;
  public String    coverPhoto;
  public List<Gif> items;

  public boolean hasAnyItems()
  {
    return items != null && !items.isEmpty();
  }
}
