/*
 * A view that blocks touches: while shown, it consumes every touch so the views under it get none.
 * toggleModal switches between the shown, blocking state and the gone, pass-through state.
 */
package org.sydetro.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Modal extends View {

   private boolean m_touchDisabled = false; 
   
   public Modal(Context context) {
      super(context);
   }

   public Modal(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public Modal(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean onTouchEvent(MotionEvent e){
      // Returning true consumes the event. So touches are swallowed only while the modal is
      // active, and otherwise pass on.
      return this.m_touchDisabled;
   }
   
   public void toggleModal(){
      // The flag starts false, so the first call makes the view visible and blocking whatever
      // visibility the layout gave it.
      this.m_touchDisabled = !this.m_touchDisabled;
      if(this.m_touchDisabled){
         this.setVisibility(View.VISIBLE);
      }
      else{
         this.setVisibility(View.GONE); 
      }
   }

}
