package com.zenlalio.cocoprin.campaign;

/**
 * The ordinal is part of a stored preference key, so the order of these constants must stay fixed.
 */
public enum DecoPriContestDialogFragment$Content
{
    TYPE1,
    TYPE2
}
