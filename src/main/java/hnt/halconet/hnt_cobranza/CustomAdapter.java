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
    String[] countryList;
    int[] iconos;
    String[] NombreCte;
    String[] IdCliente;
    LayoutInflater inflter;

    public CustomAdapter(Context applicationContext, String[] countryList, int[] iconos, String[] NombreCte, String[] IdCliente) {
        this.context = applicationContext;
        this.countryList = countryList;
        this.iconos = iconos;
        this.NombreCte = NombreCte;
        this.IdCliente = IdCliente;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return countryList.length;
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
        view = inflter.inflate(R.layout.activity_listview, null);
        TextView country = (TextView) view.findViewById(R.id.textView);
        TextView name = (TextView) view.findViewById(R.id.textViewName);
        TextView id_call = (TextView) view.findViewById(R.id.textViewIdCte);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);

        country.setText(countryList[i]);
        name.setText(NombreCte[i]);
        id_call.setText(IdCliente[i]);
        icon.setImageResource(iconos[0]);

        return view;
    }
}
