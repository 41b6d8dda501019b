package com.dalretro.ui.util;

/**
 * Two request method constants, GET and POST, carrying no data.
 */
public enum RequestMethod
{
    GET,
    POST
}
