/*
 * Feeds a ListView from four parallel arrays: each row shows the phone number, customer name and
 * customer id found at the same index, plus an icon. The row count comes from the phone array, so
 * the name and id arrays must be at least as long, and every row uses the first icon in the array.
 */
package hnt.halconet.hnt_cobranza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomAdapter extends BaseAdapter{
    Context context;
    String[] telefonos;
    int[] iconos;
    String[] NombreCte;
    String[] IdCliente;
    LayoutInflater inflater;

    public CustomAdapter(Context applicationContext, String[] telefonos, int[] iconos, String[] NombreCte, String[] IdCliente) {
        this.context = applicationContext;
        this.telefonos = telefonos;
        this.iconos = iconos;
        this.NombreCte = NombreCte;
        this.IdCliente = IdCliente;
        inflater = LayoutInflater.from(applicationContext);
    }

    @Override
    public int getCount() {
        return telefonos.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each call inflates a new row. The activity's row-click handler reads textView and
        // textViewIdCte back out of the clicked row, so those ids must stay in the layout.
        view = inflater.inflate(R.layout.activity_listview, null);
        TextView telefono = view.findViewById(R.id.textView);
        TextView name = view.findViewById(R.id.textViewName);
        TextView idCte = view.findViewById(R.id.textViewIdCte);
        ImageView icon = view.findViewById(R.id.icon);

        telefono.setText(telefonos[i]);
        name.setText(NombreCte[i]);
        idCte.setText(IdCliente[i]);
        icon.setImageResource(iconos[0]);

        return view;
    }
}
