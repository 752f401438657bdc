/*
 * Stand-in for a missing outside package (the platform's environment API), with only the members
 * this library calls. The library's caller binds an implementation.
 */
package com._1c.chassis.gears.env;

/**
 * The environment the program runs in.
 */
public interface IEnvironment
{
    /**
     * Operating system the program runs on.
     *
     * @return OS type, never null
     */
    OsType getOsType();
}
