/*
 * Lets the host give each page a tag and read it back.
 */
package com.galvivo.views.fragment;

/** A page of a PagerHostFragment, named by its PagerTag. */
public interface IPagerFragment {
    void setPagerTag(PagerTag tag);

    PagerTag getPagerTag();
}
