package uk.co.ixbelix.models;

/**
 * The kinds of boot animation file the API can generate.
 */
public enum FileType
{
  BootAnimation,
  Apk
}
