/*
 * Holds one public, mutable static int named TEST, which starts at zero.
 */
package org.elledor.familystore.classes;

public class PD {

    public static int TEST = 0;
}
