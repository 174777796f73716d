package uk.co.ixbelix.models;

/**
 * The device the config was fetched for. The API sends it only when devices are asked for.
 */
public class Device
{
}
