/*
 * Seeds the food store with 25 preset foods when run as a Runnable, updating the progress screen
 * before each one. Each food is built in the shared NutrientDatabase: one or more addNote calls fill its
 * noteCodes, noteTypes and noteAmounts arrays, and saveCreatedFood stores those arrays under the
 * food's name. clearNotes follows each save, so the next food starts from a cleared builder. When
 * all saves are done, the controller's showSavedMessage is called. Nothing here catches
 * exceptions, so a failing save ends run before that message appears.
 */
package unnamed;

// Fills the store with the default foods, reporting progress on the screen
public final class PresetFoodLoader implements Runnable {
   /**
    * Notified once, after the last food is saved.
    */
   private AppController controller;
   private FoodRecordStore store;
   /**
    * Scratch builder shared by all 25 foods. Its arrays go straight to the store, so every food
    * must follow the order addNote, save, clearNotes.
    */
   private NutrientDatabase builder;
   /**
    * Receives every status string through showStatus.
    */
   private ProgressScreen progress;

   public PresetFoodLoader(AppController controller, FoodRecordStore store, NutrientDatabase builder, ProgressScreen progress) {
      this.controller = controller;
      this.store = store;
      this.builder = builder;
      this.progress = progress;
   }

   /**
    * Runs the whole setup synchronously on whatever thread executes this Runnable. The screen is
    * updated only through setText.
    */
   public final void run() {
      this.savePresetFoods();
   }

   private void savePresetFoods() {
      // Every status line is this prefix plus a count such as "7/25".
      String prefix = "Initial Setup ";
      // Shows the bare prefix briefly; the next line replaces it with the first count.
      this.showStatus(prefix);
      String water = null;
      // The status is set before each save, so the screen names the item in progress. The 25
      // counts match the 25 saves below.
      this.showStatus(new StringBuffer().append(prefix).append("1/25").toString());
      String blackCoffee = "Black Coffee";
      // Each addNote call takes an empty string, a float amount and two short codes, all passed as
      // literals.
      this.builder.addNote("", 227.0F, (short)1109, (short)111);
      // The second argument groups the foods: 0 for items 1 to 5, 1 for 6 to 10, 2 for 11 to 15, 3
      // for 16 to 20 and 4 for 21 to 25. The trailing 0 and four false flags are the same for
      // every food.
      this.store.saveCreatedFood(blackCoffee, (byte)0, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      // Called after every save, so the next food's addNote calls start from the builder's cleared
      // state.
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("2/25").toString());
      String coffeeWithMilk = "Coffee with Milk";
      this.builder.addNote("", 227.0F, (short)1109, (short)111);
      // A food with several entries adds all its notes before a single save, so one
      // saveCreatedFood call receives all of them.
      this.builder.addNote("", 10.0F, (short)260, (short)18);
      this.store.saveCreatedFood(coffeeWithMilk, (byte)0, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("3/25").toString());
      String cornflakes = "Cornflakes with Milk";
      this.builder.addNote("", 30.0F, (short)67, (short)7);
      this.builder.addNote("", 30.0F, (short)260, (short)18);
      this.store.saveCreatedFood(cornflakes, (byte)0, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("4/25").toString());
      String teaWithMilk = "Tea with Milk";
      this.builder.addNote("", 227.0F, (short)1107, (short)111);
      this.builder.addNote("", 10.0F, (short)260, (short)18);
      this.store.saveCreatedFood(teaWithMilk, (byte)0, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("5/25").toString());
      String toast = "Toast with Butter";
      this.builder.addNote("", 36.0F, (short)20, (short)5);
      this.builder.addNote("", 10.0F, (short)373, (short)105);
      this.store.saveCreatedFood(toast, (byte)0, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("6/25").toString());
      String chickenSandwich = "Chicken Sandwich White";
      this.builder.addNote("", 165.0F, (short)119, (short)325);
      // From this item the group byte switches to 1 for the next five foods.
      this.store.saveCreatedFood(chickenSandwich, (byte)1, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("7/25").toString());
      String greenSalad = "Green Salad";
      this.builder.addNote("", 200.0F, (short)777, (short)65);
      this.store.saveCreatedFood(greenSalad, (byte)1, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("8/25").toString());
      String hamburger = "Hamburger & Fries";
      this.builder.addNote("", 115.0F, (short)537, (short)329);
      this.builder.addNote("", 110.0F, (short)736, (short)59);
      this.store.saveCreatedFood(hamburger, (byte)1, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("9/25").toString());
      String tomatoSoup = "Tomato Soup";
      this.builder.addNote("", 220.0F, (short)1162, (short)137);
      this.store.saveCreatedFood(tomatoSoup, (byte)1, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("10/25").toString());
      String tunaSandwich = "Tuna Sandwich White";
      this.builder.addNote("", 165.0F, (short)122, (short)325);
      this.store.saveCreatedFood(tunaSandwich, (byte)1, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("11/25").toString());
      String chowMein = "Beef Chow Mein";
      this.builder.addNote("", 360.0F, (short)592, (short)103);
      // Group byte 2 covers items 11 to 15.
      this.store.saveCreatedFood(chowMein, (byte)2, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("12/25").toString());
      String chickenCurry = "Chicken Curry";
      this.builder.addNote("", 300.0F, (short)569, (short)103);
      this.store.saveCreatedFood(chickenCurry, (byte)2, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("13/25").toString());
      String pizza = "Pizza Vegetarian";
      this.builder.addNote("", 300.0F, (short)127, (short)326);
      this.store.saveCreatedFood(pizza, (byte)2, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("14/25").toString());
      String spaghetti = "Spaghetti Bolognese";
      this.builder.addNote("", 300.0F, (short)598, (short)103);
      this.store.saveCreatedFood(spaghetti, (byte)2, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("15/25").toString());
      String steak = "Steak, Chips, Green Beans";
      // Three addNote calls precede one save, making this the food with the most entries in the
      // list.
      this.builder.addNote("", 200.0F, (short)431, (short)84);
      this.builder.addNote("", 110.0F, (short)737, (short)59);
      this.builder.addNote("", 90.0F, (short)713, (short)61);
      this.store.saveCreatedFood(steak, (byte)2, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("16/25").toString());
      String apple = "Apple";
      this.builder.addNote("", 112.0F, (short)977, (short)67);
      // Group byte 3 covers items 16 to 20.
      this.store.saveCreatedFood(apple, (byte)3, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("17/25").toString());
      String banana = "Banana";
      this.builder.addNote("", 100.0F, (short)972, (short)67);
      this.store.saveCreatedFood(banana, (byte)3, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("18/25").toString());
      String danishPastry = "Danish Pastry";
      this.builder.addNote("", 110.0F, (short)146, (short)12);
      this.store.saveCreatedFood(danishPastry, (byte)3, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("19/25").toString());
      String potatoChips = "Potato Chips";
      this.builder.addNote("", 40.0F, (short)1061, (short)130);
      this.store.saveCreatedFood(potatoChips, (byte)3, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("20/25").toString());
      String yogurt = "Yogurt - Low Fat Fruit";
      this.builder.addNote("", 125.0F, (short)284, (short)36);
      this.store.saveCreatedFood(yogurt, (byte)3, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("21/25").toString());
      String mayonnaise = "Mayonnaise - Low Fat";
      this.builder.addNote("", 12.0F, (short)1227, (short)141);
      // Group byte 4 covers the last five items, 21 to 25.
      this.store.saveCreatedFood(mayonnaise, (byte)4, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("22/25").toString());
      String salt = "Salt";
      this.builder.addNote("", 5.0F, (short)1183, (short)144);
      this.store.saveCreatedFood(salt, (byte)4, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("23/25").toString());
      String sugar = "Sugar";
      this.builder.addNote("", 5.0F, (short)1079, (short)126);
      this.store.saveCreatedFood(sugar, (byte)4, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("24/25").toString());
      String ketchup = "Tomato Ketchup";
      this.builder.addNote("", 20.0F, (short)1204, (short)142);
      this.store.saveCreatedFood(ketchup, (byte)4, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      this.showStatus(new StringBuffer().append(prefix).append("25/25").toString());
      // water is declared null at the top and assigned only here, just before the final save.
      water = "Water";
      this.builder.addNote("", 250.0F, (short)1184, (short)144);
      this.store.saveCreatedFood(water, (byte)4, this.builder.noteCodes, this.builder.noteTypes, this.builder.noteAmounts, 0, false, false, false, false);
      this.builder.clearNotes();
      // Reached only after all 25 saves return; this is the only completion signal sent to the
      // controller.
      this.controller.showSavedMessage();
   }

   private void showStatus(String status) {
      // setText stores the string and repaints, so each call redraws the progress screen.
      this.progress.setText(status);
   }
}
