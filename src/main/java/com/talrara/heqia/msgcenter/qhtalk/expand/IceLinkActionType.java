/*
 * Action kinds that QhIceLinkIQ carries by constant name in its a element.
 */
package com.talrara.heqia.msgcenter.qhtalk.expand;

public enum IceLinkActionType
{
    VideoOffer,
    
    AudioOffer,
    
    Cancel,
    
    Refuse,
    
    Signalling,
    
    Finish
}
