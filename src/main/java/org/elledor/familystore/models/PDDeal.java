/*
 * Holds one deal, built by PDApi.getDeals from each RetVal element via copy.
 */
package org.elledor.familystore.models;

import org.elledor.familystore.classes.PDModel;

public class PDDeal extends PDModel
{

    public String DealId;
    public String Title;
    public String Body;
    public String ExpirationDateFormatted;
    public String HeaderImagePath;
    public String FooterImagePath;
}
