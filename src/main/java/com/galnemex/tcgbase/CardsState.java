package com.galnemex.tcgbase;

/**
 * The cards of one set: searchable, sortable, scroll kept; titled with the set name.
 */
public class CardsState extends ViewState
{
    private final Extension extension;

    public CardsState(Extension ext, String query, SortBy sort)
    {
        super(ViewType.eViewType_Cards, 0, query, sort);
        extension = ext;
    }

    public Extension getExtension()
    {
        return extension;
    }

    @Override
    public String getTitle()
    {
        return (extension != null) ? extension.name : "";
    }
}
