package com.nornelix.main;

import com.nornelix.main.cache.Cache;

/**
 * Hands the one data manager to every screen, fragment and the service. The activities that log in,
 * sign up or open the main screen create it.
 */
public class InformationPasser {

    public static Cache Manager;
}
