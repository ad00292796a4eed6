/*
 * The Yo store's list (YoStoreActivity, setting url_store), a plain route of the stand-in backend:
 *
 *   GET /store/World?lat=&lon=  -> { stores: [{ id, name, username, description, url, iconUrl,
 *                                  bannerImage, categories, featuredUrls, verified, featured }] }
 *
 * The stores are data put on the server: objects of the class Store (master key only, e.g. POST
 * /parse/classes/Store with the master key). A store with a location (GeoPoint) is listed within
 * its radius (km, default 50) of the phone's position; one without a location everywhere. Oldest
 * first; unset fields are left out. bannerImage is a path under the setting url_caruosal (/static/).
 */
'use strict';

const FIELDS = ['name', 'username', 'description', 'url', 'iconUrl', 'bannerImage', 'categories',
  'featuredUrls', 'verified', 'featured'];

/** Mounts GET /store/World on the express app. */
module.exports = function mountStore(app) {
  app.get('/store/World', async (req, res) => {
    const here = new Parse.GeoPoint(Number(req.query.lat) || 0, Number(req.query.lon) || 0);
    const stores = await new Parse.Query('Store').ascending('createdAt').limit(1000).find({ useMasterKey: true });
    const near = stores.filter((s) => !s.get('location') || here.kilometersTo(s.get('location')) <= (s.get('radius') || 50));
    res.json({
      stores: near.map((s) => Object.assign({ id: s.id }, ...FIELDS.filter((f) => s.has(f)).map((f) => ({ [f]: s.get(f) })))),
    });
  });
};
