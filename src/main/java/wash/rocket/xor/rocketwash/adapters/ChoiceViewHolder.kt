/*
 * Child row of the expandable service list. It shows one service's name, price and check state,
 * and opens a dialog with the service description. Tapping the row toggles the selection. Each
 * toggle flips the checkbox, writes the new state into the bound ChoiceServiceDto and reports it
 * through mOnSelectedItem, which the adapter assigns after calling bind.
 */
package wash.rocket.xor.rocketwash.adapters

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

import me.rocketsoft.rocketwash.individual.base.R

import wash.rocket.xor.rocketwash.data.dto.ChoiceServiceDto

class ChoiceViewHolder(itemView: View) : ChildViewHolder(itemView) {

    var mOldSelectedId = -1

    var mOnRequestNextPage: ExpandableServiceAdapter.IOnRequestNextPage? = null

    var mOnSelectedItem: ExpandableServiceAdapter.IOnSelectedItem? = null

    var type = 0

    val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    private val imgButtonInfo: ImageButton = itemView.findViewById(R.id.buttonInfoServices)
    private val txtSum: TextView = itemView.findViewById(R.id.txtSum)
    var check: CheckBox = itemView.findViewById(R.id.check)
    var relativeLayout: RelativeLayout = itemView.findViewById(R.id.layoutSelectServices)
    var selectedPosition = -1

    fun bind(serviceDto: ChoiceServiceDto, context: Context) {
        txtTitle.text = serviceDto.name
        txtSum.text = serviceDto.price.toString()
        check.isChecked = serviceDto.isCheck
        // Both tags take the holder's position at bind time; the row click reads this tag back
        // into selectedPosition.
        relativeLayout.tag = position
        check.tag = position

        // Listeners are replaced on every bind, so a recycled holder always acts on the dto it was
        // last bound to.
        imgButtonInfo.setOnClickListener {
            // A new dialog is built on each tap; the layout is inflated with no parent because the
            // dialog supplies its own window.
            val builderInfoServicesDialog = AlertDialog.Builder(context, R.style.AlertDialogInformationTheme).create()
            val dialogView: View = LayoutInflater.from(context).inflate(R.layout.information_alert_dialog, null)
            builderInfoServicesDialog.setView(dialogView)
            val textViewInfoServices: TextView = dialogView.findViewById(R.id.textViewInfoServices)

            textViewInfoServices.text = serviceDto.description
            val buttonAcceptInfo: Button = dialogView.findViewById(R.id.buttonAcceptInfo)

            buttonAcceptInfo.setOnClickListener {
                builderInfoServicesDialog.dismiss()
            }

            builderInfoServicesDialog.show()
        }

        relativeLayout.setOnClickListener {
            selectedPosition = it.tag as Int
            val checkBox = it.findViewById<CheckBox>(R.id.check)
            //Отмечаем чекбокс
            val state = !checkBox.isChecked
            // Example: an unchecked row is tapped, state becomes true, the checkbox and
            // dto.isCheck become true, and the listener is told checked.
            checkBox.isChecked = state
            serviceDto.isCheck = checkBox.isChecked
            // The listener call is skipped if the adapter has not set one.
            mOnSelectedItem?.onSelectedItem(serviceDto, check.isChecked)
        }
    }

    fun setOnRequestNextPage(onRequestNextPage: ExpandableServiceAdapter.IOnRequestNextPage?) {
        mOnRequestNextPage = onRequestNextPage
    }


}
