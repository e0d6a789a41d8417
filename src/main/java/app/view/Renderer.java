package app.view;

import kairo.android.form.Form;

/**
 * Holds the widget set that the drawing helpers of Widgets put their touch areas into (each form
 * sets it when it starts) and the form being drawn, whose settings the widgets show.
 */
public final class Renderer
{

    public static Renderer getInstance()
    {
        return instance;
    }

    public void setWidgets(Widgets widgets)
    {
        if(widgets != null)
            this.widgets = widgets;
    }

    public Widgets getWidgets()
    {
        return widgets;
    }

    public void setForm(Form form)
    {
        this.form = form;
    }

    public Form getForm()
    {
        return form;
    }

    private static final Renderer instance = new Renderer();
    private Widgets widgets = Card.widgets;
    private Form form;

}
