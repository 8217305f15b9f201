/*
 * The MIDlet. It creates the application controller on the first start and hands the
 * life-cycle events to it.
 */
package com.wirefile;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

public class Application extends MIDlet
{
    private AppController controller;

    protected void startApp()
    {
        if (controller == null)
        {
            controller = new AppController(this);
        }
        controller.startUp();
    }

    protected void pauseApp()
    {
        if (controller != null)
        {
            controller.pause();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        AppController.logDestroyed();
    }
}
