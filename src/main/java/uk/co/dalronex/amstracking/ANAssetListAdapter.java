/*
 * Supplies the rows of the asset list screen from the shared PCSession, placing each non-null
 * depot as a header row followed by the assets whose depot ID matches it. getCount counts depots
 * plus assets from the session. getView walks the same depot-then-asset order to turn a list
 * position into either a depot list index or an asset ID, then inflates the matching cell layout.
 * Asset cells show registration, status with speed, location and time, and their colour and icon
 * are picked from the start of the status label. The private click helpers forward to the owning
 * ANViewAssetList screen.
 */
package uk.co.dalronex.amstracking;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ANAssetListAdapter extends BaseAdapter
{
    private ANViewAssetList context;
    /**
     * Only getItem reads this list; getCount and getView read the depots and assets straight from
     * the session.
     */
    private ArrayList asset_lists;
    public ANAssetListAdapter(ANViewAssetList context,ArrayList asset_lists)
    {
        this.context=context;
        this.asset_lists=asset_lists;
        // The adapter itself never reads these two public fields after setting them to -1 here.
        this.construct_DepotIndex=-1;
        this.construct_DepotAssetIndex=-1;
    }

    public long getItemId(int position)
    {
        return position;
    }
    /**
     * Reads from the list given to the constructor, not from the session, and casts the entry to
     * PCAsset.
     */
    public PCAsset getItem(int position)
    {
        return (PCAsset)asset_lists.get(position);
    }
    /**
     * One row per depot plus one row per asset, the same rows getView lays out as depot headers
     * followed by their assets.
     */
    public int getCount() {
        PCSession session=PCSession.GetSession();
        return session.getDepots().size()+session.getAssets().size();
    }
    /**
     * Only stored and returned by the accessor pair below; drawing a row does not look at it.
     */
    private int privateAssetIDSelected;
    public final int getAssetIDSelected() {
        return privateAssetIDSelected; }
    public final void setAssetIDSelected(int value) {
        privateAssetIDSelected = value; }
    /**
     * Example: depot D1 with assets A and B, then depot D2 with asset C, gives positions 0=D1,
     * 1=A, 2=B, 3=D2, 4=C. For position 3, row reaches 2 inside D1's assets, then D2 makes row 3,
     * so isDepot=1 and typeIndex=1.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PCSession session=PCSession.GetSession();

        // row is the running row number across depot and asset rows; it is compared with position
        // to find the row to draw.
        int row=-1;
        int depotIndex=-1;
        int assetIndex=-1;
        int isDepot=0; //1 if the row at this position is a depot header, 0 if it is an asset
        int typeIndex=0; //depot index for a depot row, asset ID for an asset row

        // Rows are laid out as each depot followed by the assets belonging to it
        for (Object o:session.getDepots())
        {
            PCDepot d=(PCDepot)o;
            // Counts every entry, null ones too, so it stays an index into the depot list
            depotIndex++;
            if (d==null)
                continue;

            row++;

            if (row==position)
            {
                isDepot=1;
                typeIndex=depotIndex;
                break;
            }


            for (Object p:session.getAssets())
            {
                PCAsset a=(PCAsset)p;
                if (a.getDepotID()==d.getDepotID())
                {
                    row++;
                    assetIndex++;

                    if (row==position)
                    {
                        isDepot=0;
                        typeIndex=a.getAssetID();
                        // This break leaves only the asset loop. The depot loop goes on, but row
                        // is already past position, so no later row can match.
                        break;
                    }
                }
            }


        }

        if (isDepot==1)
        {
            View view;

            PCDepot item;
            // typeIndex counts null depots too, so it indexes the same list entry that was matched
            // in the walk.
            item=(PCDepot)session.getDepots().get(typeIndex);

            // A fresh cell is inflated on every call; convertView is not used.
            view=context.getLayoutInflater().inflate(R.layout.ancustomcelldepot,null);


            TextView depotname=(TextView) view.findViewById(R.id.txtDepotName);
            if (depotname!=null)
            {
                depotname.setText(item.getDepotName()+" (" + item.getDepotDescription()+")");
            }

            return view;
        }
        else
        {
            View view;

            // Starts as a blank asset, so a row whose ID matches no session asset is drawn from
            // empty values instead of failing on null.
            PCAsset item=new PCAsset();
            for (Object p: session.getAssets())
            {
                PCAsset a=(PCAsset)p;
                if (a.getAssetID()==typeIndex)
                {
                    item=a;
                    break;
                }
            }


            view=context.getLayoutInflater().inflate(R.layout.ancustomcellassetlist,null);

            ((TextView)view.findViewById(R.id.lblAssetIdentification)).setText(item.getAssetReg());
            ((TextView)view.findViewById(R.id.lblStatus)).setText(item.StatusLabel() + System.getProperty("line.separator") + item.getSpeed() + "mph");

            // The first matching prefix wins: Idle, Stationary or Starting give orange with the
            // idle icon, Moving or Heading green, Parked blue, and Panic or the two Agg. labels
            // red. Any other label falls to grey with the idle icon.
            if ((item.StatusLabel().startsWith("Idle"))||(item.StatusLabel().startsWith("Stationary"))||(item.StatusLabel().startsWith("Starting")))
            {
                ((TextView)view.findViewById(R.id.lblStatus)).setTextColor(Color.rgb(254,157,40));
                ((ImageView)view.findViewById(R.id.list_image)).setImageResource(R.drawable.idle);

            }
            else if ((item.StatusLabel().startsWith("Moving"))||(item.StatusLabel().startsWith("Heading")))
            {
                ((TextView)view.findViewById(R.id.lblStatus)).setTextColor(Color.rgb(68,171,30));
                ((ImageView)view.findViewById(R.id.list_image)).setImageResource(R.drawable.moving);
            }
            else if ((item.StatusLabel().startsWith("Parked")))
            {
                ((TextView)view.findViewById(R.id.lblStatus)).setTextColor(Color.rgb(39,139,254));
                ((ImageView)view.findViewById(R.id.list_image)).setImageResource(R.drawable.parked);
            }
            else if ((item.StatusLabel().startsWith("Panic"))||(item.StatusLabel().startsWith("Agg. Cornering"))||(item.StatusLabel().startsWith("Agg. Decel")))
            {
                ((TextView)view.findViewById(R.id.lblStatus)).setTextColor(Color.rgb(254,50, 39));
                ((ImageView)view.findViewById(R.id.list_image)).setImageResource(R.drawable.panic);
            }
            else
            {
                ((TextView)view.findViewById(R.id.lblStatus)).setTextColor(Color.GRAY);
                ((ImageView)view.findViewById(R.id.list_image)).setImageResource(R.drawable.idle);

            }

            ((TextView)view.findViewById(R.id.lblLocation)).setText((item.getRoad()+" "+item.getStreet()).replaceAll(System.getProperty("line.separator"),""));
            if (!"         ".equals(((TextView)view.findViewById(R.id.lblLocation)).getText()))
                ((TextView)view.findViewById(R.id.lblLocation)).setText((((TextView)view.findViewById(R.id.lblLocation)).getText())+ System.getProperty("line.separator"));
            ((TextView)view.findViewById(R.id.lblLocation)).setText((((TextView)view.findViewById(R.id.lblLocation)).getText())+ item.getTown() + " " + item.getPostcode());


            ((TextView)view.findViewById(R.id.lblTimestamp)).setText(item.getLocalDate());

            return view;
        }
    }



    /**
     * Forwards to the screen's handler for showing the asset on the map.
     */
    private void ANAssetListAdapter_Click()
    {
        context.OnViewAssetOnMap();
    }


    /**
     * Forwards to the screen's immobilise button handler.
     */
    private void ANAssetListAdapter_ImmobClick()
    {
        context.OnBtnImmob();
    }

    /**
     * Forwards to the screen's call-driver handler.
     */
    private void ANAssetListAdapter_CallClick()
    {
        context.OnBtnCallDriver();
    }
    public int construct_DepotIndex;
    public int construct_DepotAssetIndex;
}
