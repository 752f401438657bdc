/*
 * Stand-in for a missing outside package (the platform's environment API), with only the values
 * this library and its example use.
 */
package com._1c.chassis.gears.env;

/**
 * Operating system kind.
 */
public enum OsType
{
    WINDOWS,
    OTHER
}
