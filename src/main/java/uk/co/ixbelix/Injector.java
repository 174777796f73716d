package uk.co.ixbelix;

import dagger.ObjectGraph;

/**
 * Holds the application's object graph; IxbelixApplication creates it before anything is injected.
 */
public class Injector
{
  public static ObjectGraph objectGraph;

  public static void init(Object... modules)
  {
    objectGraph = ObjectGraph.create(modules);
  }

  public static void inject(Object target)
  {
    objectGraph.inject(target);
  }
}
