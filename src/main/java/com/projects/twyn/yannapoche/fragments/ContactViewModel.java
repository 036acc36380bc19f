/*
 * Empty ViewModel subclass that holds no state and adds no behaviour.
 */
package com.projects.twyn.yannapoche.fragments;

import android.arch.lifecycle.ViewModel;

public class ContactViewModel extends ViewModel{

    public ContactViewModel(){ }
}
