/*
 * Spinner that starts with no item selected and shows its prompt text in that state. setAdapter
 * wraps the given adapter in a dynamic proxy, then uses reflection to set the AdapterView's
 * private next and selected positions to -1. When the spinner asks the proxy for the view at a
 * negative position, it gets a dropdown_item text view holding the prompt. Every other call passes
 * straight to the wrapped adapter.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import solredor.GlobalFreeCall.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Spinner that shows its prompt instead of a preselected item.
public class NoDefaultSpinner extends AppCompatSpinner {

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private Context context;
    /**
     * The adapter must not be null, since its class loader is read. The proxy implements only
     * SpinnerAdapter, so callers see just that interface.
     */
    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class[] { SpinnerAdapter.class }, new NoDefaultSpinner.PromptInvocationHandler(adapter));
    }


    protected class PromptInvocationHandler implements InvocationHandler {

        protected SpinnerAdapter adapter;
        protected Method getViewMethod;

        protected PromptInvocationHandler(SpinnerAdapter adapter) {
            this.adapter = adapter;
            try {
                // Looked up once per handler so invoke can recognise getView calls by Method
                // equality.
                getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            } catch (Exception canthappen) {
                throw new RuntimeException(canthappen);
            }
        }

        protected View getPromptView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each prompt request; convertView is not reused for it.
            if(position < 0) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView textView = (TextView)vi.inflate(R.layout.dropdown_item, parent, false);
                textView.setText(NoDefaultSpinner.this.getPrompt());
                return textView;
            }
            else {
                return adapter.getView(position, convertView, parent);
            }
        }

        //Method invocation handler.
        public Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            try {
                // The first argument is cast only after getView has matched, so calls without
                // arguments are never cast.
                if (method.equals(getViewMethod) && ((Integer) args[0]) < 0) {
                    return getPromptView(((Integer) args[0]), (View) args[1], (ViewGroup) args[2]);
                }
                else {
                    return method.invoke(adapter, args);
                }
            }
            catch (InvocationTargetException invocationTargetException) {
                // Unwrapping lets exceptions thrown by the real adapter reach the spinner as they
                // were thrown.
                throw invocationTargetException.getTargetException();
            }
            catch (Exception canthappen) {
                throw new RuntimeException(canthappen);
            }
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(wrapAdapter(adapter));
        try
        {
            // These AdapterView methods are not public, so they are found with getDeclaredMethod
            // and made accessible. If they are missing, setAdapter throws a RuntimeException after
            // the adapter has already been set.
            Method setNextSelectedPositionInt = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            setNextSelectedPositionInt.setAccessible(true);
            setNextSelectedPositionInt.invoke(NoDefaultSpinner.this, -1);

            Method setSelectedPositionInt = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelectedPositionInt.setAccessible(true);
            setSelectedPositionInt.invoke(NoDefaultSpinner.this, -1);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }
}
