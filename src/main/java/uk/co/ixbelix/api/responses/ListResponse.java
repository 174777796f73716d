package uk.co.ixbelix.api.responses;

import java.util.List;

/**
 * Api model for a server response containing a listing of items
 * @param <T> The type of the listed items
 */
public class ListResponse<T>
{
  /**
   * Holds one page of results, sized by the take and page path values.
   */
  public List<T>  items;
  public String pageTitle;
}
