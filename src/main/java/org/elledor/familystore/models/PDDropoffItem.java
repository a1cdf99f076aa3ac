/*
 * Tracks how many of one kind of dropoff item are chosen. The count starts at 0 and moves by one
 * per increment or decrement, each call returning the new value. toString renders description and
 * count, e.g. "Shoes-2".
 */
package org.elledor.familystore.models;

public class PDDropoffItem
{

    private int count = 0;
    private String description;
    private int id;
    public PDDropoffItem(String description, int id)
    {
        this.description = description;
        this.id = id;
    }
    public int getCount()
    {
        return this.count;
    }
    public String getDescription()
    {
        return this.description;
    }
    public int incrementCount()
    {
        return ++this.count;
    }
    public int decrementCount()
    {
        // There is no lower bound, so decrementing from 0 yields -1.
        return --this.count;
    }
    public int getId()
    {
        return this.id;
    }
    @Override
    public String toString()
    {
        return this.description + "-" + String.valueOf( this.count );
    }
}
